// Stand-in for androidx.work.PeriodicWorkRequest (WorkManager), which no registry reachable here
// serves. Only the members that the app calls.
package androidx.work;

import java.util.concurrent.TimeUnit;

/** A worker class to run once every period. */
public final class PeriodicWorkRequest {
    final Class<? extends Worker> workerClass;
    final long periodMillis;

    private PeriodicWorkRequest(Class<? extends Worker> workerClass, long periodMillis) {
        this.workerClass = workerClass;
        this.periodMillis = periodMillis;
    }

    public static final class Builder {
        private final PeriodicWorkRequest request;

        public Builder(Class<? extends Worker> workerClass, long repeatInterval, TimeUnit unit) {
            // Keeps any interval as given; WorkManager raises periods under 15 minutes to 15.
            request = new PeriodicWorkRequest(workerClass, unit.toMillis(repeatInterval));
        }

        public PeriodicWorkRequest build() {
            return request;
        }
    }
}
