/*
 * Per-environment lookup of the IMS client ID and API key. The singleton captures the environment
 * from EnvironmentDiscoverer once, and each getter looks its value up in a static map keyed by
 * that environment. A package-private setter lets code in the same package switch the environment
 * later.
 */
package coldfusion.license.ngl.config;

import coldfusion.license.ngl.environment.EnvironmentDiscoverer;

import java.util.HashMap;
import java.util.Map;

public enum  APIConsumerConfig {

    INSTANCE;

    private EnvironmentDiscoverer.AdobeEnvironment currentEnvironment;

    private static final Map<EnvironmentDiscoverer.AdobeEnvironment, String> imsClientId = new HashMap<EnvironmentDiscoverer.AdobeEnvironment, String>() {
        {
            put(EnvironmentDiscoverer.AdobeEnvironment.DEV, "YOUR_STAGING_CLIENT_ID");
            put(EnvironmentDiscoverer.AdobeEnvironment.STAGE, "YOUR_STAGING_CLIENT_ID");
            put(EnvironmentDiscoverer.AdobeEnvironment.PRODUCTION, "YOUR_PRODUCTION_CLIENT_ID");
        }
    };

    private static final Map<EnvironmentDiscoverer.AdobeEnvironment, String> apiKeys = new HashMap<EnvironmentDiscoverer.AdobeEnvironment, String>() {
        {
            put(EnvironmentDiscoverer.AdobeEnvironment.DEV, "YOUR_STAGING_CLIENT_ID");
            put(EnvironmentDiscoverer.AdobeEnvironment.STAGE, "YOUR_STAGING_CLIENT_ID");
            put(EnvironmentDiscoverer.AdobeEnvironment.PRODUCTION, "YOUR_PRODUCTION_CLIENT_ID");
        }
    };

    public String getImsClientId() {
        // Yields null when the environment is null or not a key in the map; DEV and STAGE map to
        // the same value.
        return imsClientId.get(currentEnvironment);
    }

    public String getApiKey() {
        return apiKeys.get(currentEnvironment);
    }

    void setCurrentEnvironment(EnvironmentDiscoverer.AdobeEnvironment environment) {
        this.currentEnvironment = environment;
    }

    {
        // Runs while the INSTANCE constant is constructed, before the static maps declared after
        // it are filled, so it must read only the discoverer and never the maps.
        currentEnvironment = EnvironmentDiscoverer.INSTANCE.getEnvironment();
    }
}
