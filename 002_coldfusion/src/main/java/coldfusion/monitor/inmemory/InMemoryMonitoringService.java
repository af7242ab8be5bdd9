package coldfusion.monitor.inmemory;

import coldfusion.server.ServiceBase;

/** The server monitor's in-memory statistics; it records only while monitoring is on. */
public class InMemoryMonitoringService extends ServiceBase {

    private volatile boolean monitoringEnabled;

    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public void setMonitoringEnabled(boolean enabled) {
        monitoringEnabled = enabled;
    }
}
