package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;

/** The end of a monitored request: its data and the error it ended with, if any. */
public class RequestEvent {

    private final RequestMonitorData requestMonitorData;
    private final Throwable error;

    public RequestEvent(RequestMonitorData requestMonitorData, Throwable error) {
        this.requestMonitorData = requestMonitorData;
        this.error = error;
    }

    public RequestMonitorData getRequestMonitorData() {
        return requestMonitorData;
    }

    public Throwable getError() {
        return error;
    }
}
