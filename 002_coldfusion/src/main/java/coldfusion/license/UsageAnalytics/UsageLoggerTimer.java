/*
 * A singleton TimerTask that records STARTED, RUNNING and STOPPED states on a UsageHeartbeat for
 * the given root path. Nothing here schedules it, so a caller must hand it to a Timer. In cloud
 * mode, each run stops it once the license service turns off usage checks.
 */
package coldfusion.license.UsageAnalytics;

import coldfusion.license.UsageAnalytics.utils.UsageHeartbeat;
import coldfusion.server.ServiceFactory;

import java.util.TimerTask;

public class UsageLoggerTimer extends TimerTask {

    private static UsageLoggerTimer single_instance = null;
    public UsageHeartbeat usageHeartbeat;


    public static UsageLoggerTimer getTimer(String rootP) {
        if (single_instance == null) {
            single_instance = new UsageLoggerTimer(rootP);
        }
        return single_instance;
    }

    private UsageLoggerTimer(String rootP) {
        usageHeartbeat = UsageHeartbeat.getInstance(rootP, null);
        usageHeartbeat.info("STARTED");
    }

    @Override
    public void run() {
        try {
            if (usageHeartbeat.getCloud() && ServiceFactory.getLicenseService() != null) {
                boolean checkUsage = ServiceFactory.getLicenseService().isCheckUsage();
                if (!checkUsage)
                    stop();
            }
        } catch (Exception e) {
        }
        // RUNNING is still recorded in a run that has just called stop.
        usageHeartbeat.info("RUNNING");
    }

    public void stop() {
        usageHeartbeat.info("STOPPED");
        this.cancel();
        single_instance = null;
    }

    /**
     * This stops the online usage sender singleton, not this task.
     */
    public void stopSend() {
        if (OnlineUsageLoggerTimer.isRunning()) {
            OnlineUsageLoggerTimer.getInstance().stop();
        }
    }
}
