/*
 * Builds IMS, COPS and LPS URLs for the environment EnvironmentDiscoverer reports when the
 * singleton is created. Root hosts come from static per-environment maps, and LPS paths are
 * appended to them. The activation and deactivation URLs are built entirely in percent-encoded
 * form (%2F for slash, %3A for colon, %3F and %3D for question mark and equals), with the
 * {hashed_lps_id} placeholder filled in and an encoded api_key query appended.
 */
package coldfusion.license.ngl.config;

import coldfusion.license.ngl.environment.EnvironmentDiscoverer;

import java.util.HashMap;
import java.util.Map;

public enum    AdobeEndpointConfig {

    INSTANCE;

    private EnvironmentDiscoverer.AdobeEnvironment currentEnvironment;

    // API versions
    private static final String      LPS_API_VERSION = "v1";

    // API paths used in LPS communication. Each endpoint explicitly states which version of the LPS API is being used
    // Do not include the https://<environment>.io path from these strings, that path is determined at runtime based on the environment
    private static final String      LPS_CF_REGISTER_ENDPOINT = "/" + LPS_API_VERSION + "/lps/cf";
    private static final String      LPS_ASNP_POLLING_ENDPOINT = "/" + LPS_API_VERSION + "/lps/cf/validate";
    /**
     * Already percent-encoded, unlike the two paths above, and still holds the {hashed_lps_id}
     * placeholder; it must be joined only to an escaped root.
     */
    private static final String      LPS_ACTIVATION_ENDPOINT = "%2F" + LPS_API_VERSION + "%2Flps%2Fcf%2F{hashed_lps_id}%2Factivate";
    private static final String      LPS_DEACTIVATION_ENDPOINT = "%2F" + LPS_API_VERSION + "%2Flps%2Fcf%2F{hashed_lps_id}%2Fdeactivate";

    /**
     * Each root map covers DEV, STAGE and PRODUCTION, with DEV and STAGE sharing one IMS host; any
     * other or null environment yields null.
     */
    private static final Map<EnvironmentDiscoverer.AdobeEnvironment, String> kImsRootEndpoints = new HashMap<EnvironmentDiscoverer.AdobeEnvironment, String>() {
        {
            put(EnvironmentDiscoverer.AdobeEnvironment.DEV, "https://ims-na1-stg1.adobelogin.com");
            put(EnvironmentDiscoverer.AdobeEnvironment.STAGE, "https://ims-na1-stg1.adobelogin.com");
            put(EnvironmentDiscoverer.AdobeEnvironment.PRODUCTION, "https://ims-na1.adobelogin.com");
        }
    };

    private static final Map<EnvironmentDiscoverer.AdobeEnvironment, String> kCopsRootEndpoints = new HashMap<EnvironmentDiscoverer.AdobeEnvironment, String>() {
        {
            put(EnvironmentDiscoverer.AdobeEnvironment.DEV, "https://lcs-cops-dev.adobe.io");
            put(EnvironmentDiscoverer.AdobeEnvironment.STAGE, "https://lcs-cops-stage.adobe.io");
            put(EnvironmentDiscoverer.AdobeEnvironment.PRODUCTION, "https://lcs-cops.adobe.io");
        }
    };

    private static final Map<EnvironmentDiscoverer.AdobeEnvironment, String> kLpsRootEndpoints = new HashMap<EnvironmentDiscoverer.AdobeEnvironment, String>() {
        {
            put(EnvironmentDiscoverer.AdobeEnvironment.DEV, "https://cf-dev.adobe.io");
            put(EnvironmentDiscoverer.AdobeEnvironment.STAGE, "https://cf-stage.adobe.io");
            put(EnvironmentDiscoverer.AdobeEnvironment.PRODUCTION, "https://cf.adobe.io");
        }
    };

    /**
     * Same hosts as kLpsRootEndpoints, percent-encoded to match the encoded activation and
     * deactivation paths appended to them.
     */
    private static final Map<EnvironmentDiscoverer.AdobeEnvironment, String> kLpsRootEscapedEndpoints = new HashMap<EnvironmentDiscoverer.AdobeEnvironment, String>() {
        {
            put(EnvironmentDiscoverer.AdobeEnvironment.DEV, "https%3A%2F%2Fcf-dev.adobe.io");
            put(EnvironmentDiscoverer.AdobeEnvironment.STAGE, "https%3A%2F%2Fcf-stage.adobe.io");
            put(EnvironmentDiscoverer.AdobeEnvironment.PRODUCTION, "https%3A%2F%2Fcf.adobe.io");
        }
    };

    /**
     * Example: in PRODUCTION with ID abc and key k this yields
     * https%3A%2F%2Fcf.adobe.io%2Fv1%2Flps%2Fcf%2Fabc%2Factivate%3Fapi_key%3Dk; the ID and key are
     * inserted as given, not encoded.
     */
    public String getImsActivationRedirectRootEndpoint(String hashedLpsId, String apiKey) {
        return getLpsActivationEndpoint().replace("{hashed_lps_id}", hashedLpsId) + "%3Fapi_key%3D" + apiKey;
    }

    public String getImsDeactivationRedirectRootEndpoint(String hashedLpsId, String apiKey) {
        return getLpsDeactivationEndpoint().replace("{hashed_lps_id}", hashedLpsId) + "%3Fapi_key%3D" + apiKey;
    }

    public String getImsRootEndpoint() {
        return kImsRootEndpoints.get(currentEnvironment);
    }

    public String getCopsRootEndpoint() {
        return kCopsRootEndpoints.get(currentEnvironment);
    }

    public String getLpsRootEndpoint() {
        return kLpsRootEndpoints.get(currentEnvironment);
    }

    public String getCFRegistrationEndpoint() {
        return kLpsRootEndpoints.get(currentEnvironment) + LPS_CF_REGISTER_ENDPOINT;
    }

    public String getLpsPollEndpoint() {
        return kLpsRootEndpoints.get(currentEnvironment) + LPS_ASNP_POLLING_ENDPOINT;
    }

    public String getLpsActivationEndpoint() {
        return kLpsRootEscapedEndpoints.get(currentEnvironment) + LPS_ACTIVATION_ENDPOINT;
    }

    public String getLpsDeactivationEndpoint() {
        return kLpsRootEscapedEndpoints.get(currentEnvironment) + LPS_DEACTIVATION_ENDPOINT;
    }

    /**
     * Changes only this enum's environment; the other config singletons keep their own.
     */
    void setCurrentEnvironment(EnvironmentDiscoverer.AdobeEnvironment environment) {
        this.currentEnvironment = environment;
    }

    {
        // Read only once, when INSTANCE is constructed, before the static maps exist.
        currentEnvironment = EnvironmentDiscoverer.INSTANCE.getEnvironment();
    }
}
