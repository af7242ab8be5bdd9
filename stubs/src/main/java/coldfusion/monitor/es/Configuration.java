package coldfusion.monitor.es;

import coldfusion.server.ServiceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server monitor's configuration, which this project does not rebuild: whether
 * monitoring is on (the in-memory monitoring service's setting) and the applications seen, with
 * whether each is a REST application.
 */
public enum Configuration {
    INSTANCE;

    private final Map<String, Boolean> apps = new ConcurrentHashMap<>();

    public boolean isMonitoringEnabled() {
        return ServiceFactory.getInMemoryMonitoringService() != null && ServiceFactory.getInMemoryMonitoringService().isMonitoringEnabled();
    }

    public boolean checkIfAppExists(String name) {
        return apps.containsKey(name);
    }

    public void updateAppList(String name, boolean rest) {
        apps.put(name, rest);
    }
}
