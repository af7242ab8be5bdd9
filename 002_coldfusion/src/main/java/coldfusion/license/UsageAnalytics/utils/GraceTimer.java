/*
 * One-shot timer that fires at an absolute end time in epoch milliseconds. When it fires, it
 * re-applies the license service's current key with grace validation switched off and then back
 * on, and logs the end of grace. getTimer keeps at most one scheduled instance in single_instance.
 * The constructor either schedules the task on its own Timer or, for a time already past, runs it
 * at once. stop() clears the timer, the instance and the shared endTime so a new timer can be
 * created.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseInfo;
import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.time.Instant;
import java.util.Timer;
import java.util.TimerTask;

public class GraceTimer extends TimerTask  {
    private static GraceTimer single_instance = null;
    /**
     * -1 means no grace end is scheduled; set only when a timer is actually scheduled and reset by
     * stop().
     */
    private static long endTime = -1;
    private Timer timer;

	public static GraceTimer getTimer(long time) {

        // A new timer is made only when none is registered and time is positive; otherwise the
        // existing instance, or null, is returned and time is ignored.
        if (single_instance == null  && time > 0) {
            GraceTimer created = new GraceTimer(time);
            // An end already past runs and stops at once, leaving no timer running.
            single_instance = created.timer == null ? null : created;
            return created;
        }

        return single_instance;
    }

    public static boolean isGraceTimerRunning() {
        if(single_instance != null) return true;
        else return false;
    }
    
    private GraceTimer(long time) {
        if(time > 0){
            long currentTime = Instant.now().toEpochMilli();
            // For example, an end time 60000 ms after now gives diff 60000, so the task runs once
            // a minute later.
            long diff = time - currentTime;
            if(diff <= 0) {
            	run();
                stop();
            } else {
            	endTime = time;
                timer = new Timer();
                timer.schedule(this, diff);
            }
        }
    }
    
    public static long getEndTime() {
    	return endTime;
    }

    @Override
    public void run() {        
        try {
            // The key is re-set between turning the after-grace flag off and back on. The timer is
            // cancelled only when the service exists; the ending message is logged in every case,
            // even after an exception.
            if(ServiceFactory.getLicenseService() != null) {
               ServiceFactory.getLicenseService().setAfterGraceValidation(false);
               ServiceFactory.getLicenseService().setLicenseKey(ServiceFactory.getLicenseService().getLicenseKey());
               ServiceFactory.getLicenseService().setAfterGraceValidation(true);
               cancel();
               stop();
            }
        } catch (Exception e) {


        }
        CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseInfo.class, "LicenseDataLog.message.endingGrace"));
    }

    public void stop() {
        // Cancelling the Timer discards any pending run; clearing single_instance lets getTimer
        // create a fresh one.
        if (timer != null) timer.cancel();
        single_instance = null;
        endTime = -1;
    }
}
