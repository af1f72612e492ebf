// Stand-in for androidx.work.WorkerParameters (WorkManager), which no registry reachable here
// serves. The app only hands it on to Worker.
package androidx.work;

/** What WorkManager hands a new worker; this stand-in has nothing to hand on. */
public final class WorkerParameters {
}
