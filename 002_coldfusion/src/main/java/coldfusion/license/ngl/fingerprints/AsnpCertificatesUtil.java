/*
 * Picks the certificate fingerprint array for an operating mode and environment, passing the
 * environment to one certificate group class chosen by the mode.
 */
package coldfusion.license.ngl.fingerprints;

import coldfusion.license.ngl.environment.EnvironmentDiscoverer;
import coldfusion.license.ngl.operationConfig.OperatingMode;

public class AsnpCertificatesUtil {

    public static String[] getICFingerprints(EnvironmentDiscoverer.AdobeEnvironment env, OperatingMode certGroup)
    {
         switch(certGroup)
         {
             case FRL_CONNECTED:
                 return FRLConnectedCertificates.getFingerprints(env);
             case FRL_ISOLATED:
             // Isolated and offline modes share one fingerprint set; any mode without its own case
             // uses the unknown-mode set.
             case FRL_OFFLINE:
                 return FRLIsolatedCertificates.getFingerprints(env);
             case NAMED_USER:
                 return NULCertificates.getFingerprints(env);
             default:
                 return UnknownModeCertificates.getFingerprints(env);
         }
    }
}
