package coldfusion.monitor.util;

/** What the monitor knows of the current request: its application and REST flag. */
public class RequestMonitorData {

    private static final ThreadLocal<RequestMonitorData> CURRENT = new ThreadLocal<>();

    private String applicationName;
    private boolean rest;

    /** The current request's data, or null when the request is not monitored. */
    public static RequestMonitorData getCurrent() {
        return CURRENT.get();
    }

    /** Starts monitoring the current request. */
    public static RequestMonitorData start(boolean rest) {
        RequestMonitorData data = new RequestMonitorData();
        data.rest = rest;
        CURRENT.set(data);
        return data;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String name) {
        applicationName = name;
    }

    public boolean getRest() {
        return rest;
    }

    /** Marks the request as timed out; nothing in this server reads the mark. */
    public void setTimeOut(boolean timeOut) {
    }
}
