/*
 * Counts failed requests in one shared instance, keeping timeouts apart from other errors. record
 * looks only at events that carry an error. A RequestTimedOutException marks the event's monitor
 * data as timed out, and any other error is counted as a plain failure. Either counter grows only
 * while the in-memory monitoring service exists and is enabled. Every method is synchronized on
 * the single instance, so record, the getters and reset never interleave.
 */
package coldfusion.monitor.error;

import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.inmemory.InMemoryMonitoringService;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.server.ServiceFactory;

/**
 * 
 * Keeps track of request errors and timed out requests.
 *
 */
public enum RequestErrorMonitor
{

    INSTANCE;
	
    private long timedOutRequestsCounter;

    private int requestErrorsCounter;

    private RequestErrorMonitor()

    {
        this.timedOutRequestsCounter = 0l;
        this.requestErrorsCounter = 0;
    }

    public synchronized void record(RequestEvent e) {
        if(e.getError() != null) {
            Throwable ex = e.getError();
            // The service is looked up on each call and may be null; in that case the event is not
            // counted.
            InMemoryMonitoringService inMemoryMonitoringService = ServiceFactory.getInMemoryMonitoringService();
            // The timed-out flag is set before the monitoring check, so it is recorded even when
            // counting is off.
            if (ex instanceof RequestTimedOutException) {
                e.getRequestMonitorData().setTimeOut(true);
                if(inMemoryMonitoringService != null && inMemoryMonitoringService.isMonitoringEnabled()){
                    this.timedOutRequestsCounter++;
                }
            } else {
                if(inMemoryMonitoringService != null && inMemoryMonitoringService.isMonitoringEnabled()){
                    this.requestErrorsCounter++;
                }
            }
        }
    }

    public synchronized long getTimedOutRequestsCount()
    {
        return this.timedOutRequestsCounter;
    }

    public synchronized int getRequestErrorsCount() {
        return this.requestErrorsCounter;
    }

    /**
     * Zeroes both counters together, so a reader never sees one cleared and the other not.
     */
    public synchronized void reset() {
        this.requestErrorsCounter = 0;
        this.timedOutRequestsCounter = 0l;
    }


}
