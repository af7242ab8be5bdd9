package coldfusion.license.ngl.fingerprints;

import coldfusion.license.ngl.environment.EnvironmentDiscoverer;

/**
 * The trusted certificate fingerprints for profiles of this mode. The vendor's trust anchors are
 * not part of this project, so nothing is trusted and every signed profile is refused.
 */
public class UnknownModeCertificates {

    public static String[] getFingerprints(EnvironmentDiscoverer.AdobeEnvironment env) {
        return new String[0];
    }
}
