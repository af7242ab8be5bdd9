package coldfusion.server;

import java.util.HashMap;

/** A service's settings, kept by name and written to its settings file by the service. */
public class ConfigMap extends HashMap<Object, Object> {

    public ConfigMap(ServiceBase service, String name) {
    }
}
