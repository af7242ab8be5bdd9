package coldfusion.server;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs tasks at the times they are scheduled for, on one daemon thread. */
public class SchedulerService extends ServiceBase {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "scheduler");
        t.setDaemon(true);
        return t;
    });

    /** Runs the task once at the time (epoch milliseconds); a time past runs it at once. */
    public void schedule(Runnable task, long atMillis) {
        if (!executor.isShutdown()) {
            executor.schedule(task, Math.max(0, atMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() throws ServiceException {
        executor.shutdownNow();
        super.stop();
    }
}
