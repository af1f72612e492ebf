// Stand-in for androidx.work.WorkManager, which no registry reachable here serves. Only the
// members that the app calls; it runs the work in this process, without persisting it.
package androidx.work;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Holds one request per unique name and runs each on a background thread once every period. */
public final class WorkManager {
    private static WorkManager instance;

    private final Context context;
    private final Map<String, PeriodicWorkRequest> held = new HashMap<>();
    private final ScheduledExecutorService runner = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "work-manager");
        t.setDaemon(true);
        return t;
    });

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        if (instance == null) instance = new WorkManager(context.getApplicationContext());
        return instance;
    }

    /** KEEP, the only policy here, leaves a request already held under the name alone. */
    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName,
            ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        if (held.containsKey(uniqueWorkName)) return;
        held.put(uniqueWorkName, request);
        // The first run comes a full period after enqueueing, while WorkManager can start periodic
        // work right away.
        runner.scheduleAtFixedRate(() -> run(request), request.periodMillis, request.periodMillis,
                TimeUnit.MILLISECONDS);
    }

    /** A new worker instance for each run, as WorkManager makes; a failing run doesn't end the schedule. */
    private void run(PeriodicWorkRequest request) {
        try {
            request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters())
                    .doWork();
        } catch (Throwable ignored) {
        }
    }
}
