package coldfusion.license.ngl.fingerprints;

import coldfusion.license.ngl.environment.EnvironmentDiscoverer;

/**
 * The trusted certificate fingerprints for operating configs. The vendor's trust anchors are not
 * part of this project, so nothing is trusted and every operating config is refused.
 */
public class OCCertificates {

    public static String[] getOCFingerprints(EnvironmentDiscoverer.AdobeEnvironment env) {
        return new String[0];
    }
}
