/*
 * A singleton TimerTask that schedules itself on its own Timer, but only when enabled and a
 * UsageHeartbeat is available. In cloud mode, each run stops the task and its Timer once the
 * license service no longer asks for usage checks. setTimer builds the instance only once, so
 * later arguments are ignored until stop clears it.
 */
package coldfusion.license.UsageAnalytics;

import coldfusion.license.UsageAnalytics.utils.UsageHeartbeat;
import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.util.Timer;
import java.util.TimerTask;

public class OnlineUsageLoggerTimer extends TimerTask {

    private Timer timer;
    private int callPeriodInMinutes = 60;
    private UsageHeartbeat usageHeartbeat;
    private static OnlineUsageLoggerTimer single_instance = null;
    private int sendUsageInHours = 24;

    public static OnlineUsageLoggerTimer setTimer(Boolean propCallEnable, Integer propCallTimeinHours, String path, Boolean isCloud) {
        if (single_instance == null) {
            single_instance = new OnlineUsageLoggerTimer(propCallEnable, propCallTimeinHours, path, isCloud);
        }
        return single_instance;
    }

    private OnlineUsageLoggerTimer(Boolean propCallEnable, Integer propCallTimeinHours, String path, Boolean isCloud) {

        // The final period is hours * 1000 * callPeriodInMinutes * 60, which is hours * 3,600,000
        // ms. For example, 24 hours gives 86,400,000 ms.
        long logFrequency = propCallTimeinHours * 1000;
        // When the token property matches, the period comes from
        // coldfusion.license.sendUsageInHours read as a float. For example, 0.5 becomes 500, then
        // 500 * 60 * 60 = 1,800,000 ms, which is half an hour.
        if (System.getProperty("coldfusion.sendUsageInHours.overrideToken") != null
                && System.getProperty("coldfusion.sendUsageInHours.overrideToken").trim()
                .equals("OVERRIDE-TOKEN-PLACEHOLDER")) {
            float overriddenUsageHours = Float.valueOf(System.getProperty("coldfusion.license.sendUsageInHours"));
            CFLogs.LICENSINGDATA_LOG.debug("UsageOverridden : It will be sent every " + overriddenUsageHours + " Hours.");
            sendUsageInHours = (int) (overriddenUsageHours * 1000);
            logFrequency = sendUsageInHours;
        }

        // Failures while getting the heartbeat or scheduling are swallowed, leaving an instance
        // with no Timer.
        try {

            usageHeartbeat = UsageHeartbeat.getInstance(path, isCloud);
            if (usageHeartbeat != null && propCallEnable) {
                timer = new Timer();
                // The first run comes 5 seconds after scheduling.
                timer.scheduleAtFixedRate(this, 5000, logFrequency * callPeriodInMinutes * 60);
            }
        } catch (Exception e) {
        }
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
    }

    /**
     * This is true whenever an instance exists, even one whose Timer was never scheduled.
     */
    public static boolean isRunning() {
        if (single_instance != null) {
            return true;
        } else
            return false;
    }

    public static OnlineUsageLoggerTimer getInstance() {
        return single_instance;
    }

    public void stop() {
        this.cancel();
        if (timer != null)
            timer.cancel();
        // Clearing the singleton lets the next setTimer call build a fresh instance.
        single_instance = null;
    }
}
