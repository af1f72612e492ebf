// Stand-in for androidx.work.ExistingPeriodicWorkPolicy (WorkManager), which no registry
// reachable here serves. Only the policy that the app uses.
package androidx.work;

/** What to do when unique periodic work of the same name is already held. */
public enum ExistingPeriodicWorkPolicy {
    /** Leave the held request alone and drop the new one. */
    KEEP
}
