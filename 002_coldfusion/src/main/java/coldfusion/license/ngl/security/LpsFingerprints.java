/*
 * Holds the accepted service certificate fingerprints for each environment; DEV and STAGE share
 * one array, and getFingerPrints returns null for an environment missing from the map.
 */
package coldfusion.license.ngl.security;

import coldfusion.license.ngl.environment.EnvironmentDiscoverer;

import java.util.HashMap;
import java.util.Map;

public final class LpsFingerprints {
    private static final String[] devFingerPrints = {"4798C8DA0295ED469766DCD76BC762B481D64517BE60EA40B770DE5B21206E47"};

    private static final String[] prodFingerPrints = {"17C4AF47E68FC334DB4C0EC082E0413D3E8AA28FC04CAC8C10111815634A36ED"};
    /**
     * Built with an anonymous HashMap subclass initializer; callers receive the arrays themselves,
     * not copies.
     */
    public static final Map<EnvironmentDiscoverer.AdobeEnvironment, String[]> fingerPrintsMap = new HashMap<EnvironmentDiscoverer.AdobeEnvironment, String[]>() {{
        put(EnvironmentDiscoverer.AdobeEnvironment.DEV, devFingerPrints);
        put(EnvironmentDiscoverer.AdobeEnvironment.STAGE, devFingerPrints);
        put(EnvironmentDiscoverer.AdobeEnvironment.PRODUCTION, prodFingerPrints);
    }};

    public static String[] getFingerPrints(EnvironmentDiscoverer.AdobeEnvironment environment) {
        return fingerPrintsMap.get(environment);
    }

}
