// Stand-in for androidx.work.Worker (WorkManager), which no registry reachable here serves.
// Only the members that the app calls.
package androidx.work;

import android.content.Context;

/** A unit of work that WorkManager runs synchronously on its background thread. */
public abstract class Worker {
    private final Context context;

    public Worker(Context context, WorkerParameters params) {
        this.context = context;
    }

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    /** This stand-in has no cancellation, so a started run is never stopped. */
    public final boolean isStopped() {
        return false;
    }

    public abstract Result doWork();

    /** The outcome of one run. */
    public static final class Result {
        private static final Result SUCCESS = new Result();

        private Result() {}

        /**
         * Only success exists here; WorkManager's Result also offers failure and retry.
         */
        public static Result success() {
            return SUCCESS;
        }
    }
}
