/*
 * Supplies two subscription key lists, one holding strings for the ColdFusion standard edition and
 * one for enterprise, for the environment captured from EnvironmentDiscoverer when the singleton
 * is created. Each list holds two strings and is the same for DEV, STAGE and PRODUCTION. Getters
 * return the stored list itself; Arrays.asList makes it fixed-size, so callers cannot add or
 * remove entries, but set writes through to the shared list.
 */
package coldfusion.license.ngl.config;

import coldfusion.license.ngl.environment.EnvironmentDiscoverer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum  AdobeFIConfig {

    INSTANCE;

    private EnvironmentDiscoverer.AdobeEnvironment currentEnvironment;

    private static final Map<EnvironmentDiscoverer.AdobeEnvironment, List<String>> adobeCSTDSubscription =
        new HashMap<EnvironmentDiscoverer.AdobeEnvironment, List<String>>() {
        {
            put(EnvironmentDiscoverer.AdobeEnvironment.DEV, Arrays.asList(new String[]
                { "s_adobe_cstd_subscription", "adobe_coldfusion_standard"}));
            put(EnvironmentDiscoverer.AdobeEnvironment.STAGE, Arrays.asList(new String[]
                { "s_adobe_cstd_subscription", "adobe_coldfusion_standard"}));
            put(EnvironmentDiscoverer.AdobeEnvironment.PRODUCTION, Arrays.asList(new String[]
                { "s_adobe_cstd_subscription", "adobe_coldfusion_standard"}));
        }
    };

    private static final Map<EnvironmentDiscoverer.AdobeEnvironment, List<String>> adobeCENTSubscription =
        new HashMap<EnvironmentDiscoverer.AdobeEnvironment, List<String>>() {
        {
            put(EnvironmentDiscoverer.AdobeEnvironment.DEV, Arrays.asList(new String[]
                { "s_adobe_coldfusion_enterprise", "adobe_coldfusion_enterprise"}));
            put(EnvironmentDiscoverer.AdobeEnvironment.STAGE, Arrays.asList(new String[]
                { "s_adobe_coldfusion_enterprise", "adobe_coldfusion_enterprise"}));
            put(EnvironmentDiscoverer.AdobeEnvironment.PRODUCTION, Arrays.asList(new String[]
                { "s_adobe_coldfusion_enterprise", "adobe_coldfusion_enterprise"}));
        }
    };

    /**
     * Returns null if the captured environment is null or not one of the three map keys.
     */
    public List<String> getAdobeCSTDSubscriptionKey() {
        return adobeCSTDSubscription.get(currentEnvironment);
    }

    public List<String> getAdobeCENTSubscriptionKey() {
        return adobeCENTSubscription.get(currentEnvironment);
    }

    void setCurrentEnvironment(EnvironmentDiscoverer.AdobeEnvironment environment) {
        this.currentEnvironment = environment;
    }

    {
        // Runs while INSTANCE is being constructed, ahead of the static maps' initialization, so
        // it reads only the discoverer.
        currentEnvironment = EnvironmentDiscoverer.INSTANCE.getEnvironment();
    }
}
