/*
 * Fetches, fills in and verifies the signed license profile (ASNP) for the FRL operating modes,
 * and keeps the newest one in memory. In FRL_CONNECTED mode, a request describing the app and
 * device is posted to the profile server. In FRL_ISOLATED and FRL_OFFLINE modes, the values come
 * from the loaded operating config after a challenge-code check. In every mode, updateASNP fills
 * placeholders in a template ASNP file on disk, checks mode and app id, and stores the result in
 * latestASNP; only then can validateASNPResponse verify the signatures over that stored payload. A
 * verified server response is saved under the ASNP key plus "response", which
 * getAndValidateCachedProfile replays later to rebuild and recheck the profile.
 */
package coldfusion.license.ngl.profile.impl;

import coldfusion.Version;
import coldfusion.license.ngl.CFNGLController;
import coldfusion.license.ngl.COP.COPVerifier;
import coldfusion.license.ngl.COP.COPVerifierConfig;
import coldfusion.license.ngl.config.APIConsumerConfig;
import coldfusion.license.ngl.device.DeviceManagerFactory;
import coldfusion.license.ngl.environment.EnvironmentDiscoverer;
import coldfusion.license.ngl.fingerprints.AsnpCertificatesUtil;
import coldfusion.license.ngl.operationConfig.OperatingConfigPayloadPOJO;
import coldfusion.license.ngl.operationConfig.OperatingMode;
import coldfusion.license.ngl.operationConfig.OperationConfig;
import coldfusion.license.ngl.os.OSManager;
import coldfusion.license.ngl.os.OSManagerFactory;
import coldfusion.license.ngl.profile.ProfileManager;
import coldfusion.license.ngl.security.EncoderDecoder;
import coldfusion.license.ngl.security.OCKeyValuePair;
import coldfusion.license.ngl.security.SPValidityCheckParams;
import coldfusion.license.ngl.storage.StorageManagerFactory;
import coldfusion.license.ngl.util.ChallengeKeyWorker;
import coldfusion.license.ngl.util.DateFormatter;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.license.ngl.util.NGLUtil;
import coldfusion.license.ngl.util.ProxyAwareHttpClient;
import coldfusion.runtime.ApplicationException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public enum FRLProfileManager implements ProfileManager {
    INSTANCE;

    /**
     * Fixed leading text of the storage key assembled in getAsnpKey.
     */
    private final String ADOBE_INFO_SUFFIX = "Adobe App Info";
    /**
     * Appended to the operating config's profile server URL in getCOPAPIURI to form the endpoint
     * of the connected-mode POST.
     */
    private String FRL_CONNECTED_PATH = "/asnp/frl_connected/values/v2";

    public static String APPLICATION_JSON = "application/json";
    public static String CONTENT_TYPE = "Content-Type";
    public static String ACCEPT = "accept";
    public static String X_API_KEY = "X-Api-Key";
    public static String X_REQUEST_ID = "x-request-id";
    public static String X_SESSION_ID = "X-Session-Id";
    public static String ASNP_FILE_EXTENSION = ".asnp";
    public static String ASNP_FOLDER = "Asnps";
    /**
     * Literal tokens in the decoded template payload that updateASNP swaps for signed values; a
     * token that does not match the template text exactly stays in the payload that is later
     * signature-checked.
     */
    public static final String LICENSE_ID_PLACEHOLDER = "{{licenseId}}";
    public static final String EFFECTIVE_END_TIMESTAMP_PLACEHOLDER = "{{effectiveEndTimestamp}}";
    public static final String GRACE_TIME_PLACEHOLDER = "{{graceTime}}";
    public static final String LICENSED_FEATURES_PLACEHOLDER = "{{licensedFeatures}}";
    public static final String ENIGMA_DATA_PLACEHOLDER = "{{enigmaData}}";
    public static final String LICENSE_EXPIRY_TIMESTAMP_PLACEHOLDER = "{{licenseExpiryTimestamp}}";
    public static final String APP_ENTITLEMENT_STATUS_PLACEHOLDER = "{{appEntitlementStatus}}";
    public static final String LICENSE_EXPIRY_WARNING_START_TIMESTAMP_PLACEHOLDER = "{{licenseExpiryWarningStartTimestamp}}";
    public static final String CREATED_FOR_VDI_PLACEHOLDER = "{{createdForVdi}}";
    public static final String APP_REFRESH_INTERVAL_PLACEHOLDER = "{{appRefreshInterval}}";
    public static final String NGL_LIB_REFRESH_INTERVAL_PLACEHOLDER = "{{nglLibRefreshInterval}}";
    public static final String PROFILE_STATUS_PLACEHOLDER = "{{profileStatus}}";
    public static final String APP_PROFILE_PLACEHOLDER = "{{appProfile}}";
    public static final String COMMITMENT_PLACEHOLDER = "{{commitment}}";
    /**
     * Key names for the server response JSON; validateASNPResponse reads the signatures object at
     * adobeCertSignedValues.signatures.
     */
    public static final String ADOBE_CERT_SIGNED_VALUES = "adobeCertSignedValues";
    public static final String SIGNATURES = "signatures";
    public static final String VALUES = "values";

    /**
     * Newest filled and checked profile, shared by every caller of the singleton; while set,
     * getASNP and a non-forced getAndValidateLatestProfile return it without touching storage or
     * the network.
     */
    private ASNP latestASNP;

    public OSManager osManager = OSManagerFactory.INSTANCE.getOSManager();


    /**
     * Rebuilds the profile from storage: the stored ASNP JSON is what gets returned, while the
     * stored raw response (same key plus "response") is replayed through updateASNP and
     * validateASNPResponse to check signatures; a failed check clears latestASNP and returns null.
     */
    @Override public ASNP getAndValidateCachedProfile() {
        String cachedAsnpJson = StorageManagerFactory.INSTANCE.getStorageManager().getASNP(getAsnpKey());
        String cachedResponse = StorageManagerFactory.INSTANCE.getStorageManager().getASNP(getAsnpKey() + "response");
        //Cleanup the cached response if ASNP object is null
        if (cachedAsnpJson == null && cachedResponse != null) {
            StorageManagerFactory.INSTANCE.getStorageManager().deleteASNP(getAsnpKey() + "response");
        }
        if (cachedAsnpJson != null) {
            // In connected mode the signatures exist only in the saved response, so without it the
            // cached profile cannot be verified and nothing is returned.
            if (cachedResponse == null && OperationConfig.INSTANCE.getOperatingMode() == OperatingMode.FRL_CONNECTED) {
                NGLLogUtil.logDebug("Could not read response from cache", false);
                return null;
            }
            try {
                updateASNP(cachedResponse); // to construct the object properly
                // Must follow updateASNP, because validateASNPResponse signs over
                // getLatestASNP().getPayload(), which updateASNP has just set.
                boolean validASNP = validateASNPResponse(cachedResponse);
                if (!validASNP) {
                    latestASNP = null;
                    return null;
                }
                NGLLogUtil.logDebug("Signature validation successful", false);
            } catch (Exception e) {
                NGLLogUtil.logError(e);
            }
        }
        // The object returned is built from the stored JSON, not from the latestASNP built above.
        return getASNPObjectFromJSON(cachedAsnpJson);
    }

    @Override
    public ASNP getAndValidateLatestProfile() throws Exception {
        return getAndValidateLatestProfile(false);
    }

    @Override
    public ASNP getAndValidateLatestProfile(boolean forceUpdate) throws Exception {
        String response = null;

        /*If ASNP is there in memory, it should be considered as the right ASNP,
         * as opposed to storage manager.
         */
        if (latestASNP != null && !forceUpdate) {
            return latestASNP;
        }

        OperatingMode mode = OperationConfig.INSTANCE.getOperatingMode();
        // Only connected mode talks to the server; in the other modes response stays null, which
        // updateASNP and validateASNPResponse take as the cue to read values and signatures from
        // the operating config.
        if (mode.equals(OperatingMode.FRL_CONNECTED)) {
            try {
                response = ProxyAwareHttpClient.sendPostRequest(getCOPAPIURI(), createFRLRequestJSON(), createHeaderMap());
            } catch (HttpHostConnectException | ConnectTimeoutException e) {
                NGLLogUtil.logError("NGL.latestprofile.failed", e);
                throw new COPSNotAccessible();
            } catch(SSLHandshakeException e) {
                NGLLogUtil.logError("NGL.latestprofile.failed", e);
                throw new COPSSSLHandshakeError();
            } catch (Exception e) {
                NGLLogUtil.logError("NGL.latestprofile.failed", e);
            }

            if (null == response) {
                throw new COPSResponseNullError();
            }
        }

        try {
            // Order matters: updateASNP sets latestASNP, which validateASNPResponse then reads as
            // the payload to verify.
            updateASNP(response);
            boolean validASNP = validateASNPResponse(response);
            // A signature mismatch drops the just-built profile so later getASNP calls fall back
            // to storage instead of returning it.
            if (!validASNP) {
                latestASNP = null;
                throw new SignatureMismatchException();
            }
            // Only connected mode has a response to save; isolated and offline modes re-derive
            // everything from the operating config on each call.
            if (response != null) {
                StorageManagerFactory.INSTANCE.getStorageManager().saveASNP(getAsnpKey() + "response", response);
                NGLLogUtil.logDebug("Signature validation successful", false);
            }

        } catch (Exception e) {
            NGLLogUtil.logError("An error has occurred while updating the ASNP.");
            throw e;
        }
        return latestASNP;
    }

    /**
     * Verifies signatures over the filled payload: it loads the signed profile from the template
     * file, replaces its payload with latestASNP's payload, sets the signatures by index, and asks
     * COPVerifier to check them against the certificate directory and expected fingerprints.
     * Returns false when the template file is absent or the response JSON cannot be parsed.
     */
    private boolean validateASNPResponse(String response) {
        String asnpFilePath = getASNPFile();
        if (!new File(asnpFilePath).exists()) {
            NGLLogUtil.logDebug("NGL.asnp.filenotfound", asnpFilePath);
            return false;
        }
        NGLSignedProfile nglSignedProfile = NGLSignedProfile.deserialize(asnpFilePath, false);

        List<OCKeyValuePair> signatureValues = null;
        JSONObject asnpSignatureValues;
        try {
            // Signature source depends on mode: the server response in connected mode, the
            // operating config's ASNP data in isolated or offline mode with a null response.
            if (response != null && OperationConfig.INSTANCE.getOperatingMode().equals(OperatingMode.FRL_CONNECTED)) {
                JSONObject rootObject = new JSONObject(response);
                asnpSignatureValues = rootObject.getJSONObject(ADOBE_CERT_SIGNED_VALUES).getJSONObject(SIGNATURES);
                signatureValues = NGLUtil.getSignatureListFromJSON(asnpSignatureValues);
            } else if (response == null && (OperationConfig.INSTANCE.getOperatingMode().equals(OperatingMode.FRL_ISOLATED)
                    || OperationConfig.INSTANCE.getOperatingMode().equals(OperatingMode.FRL_OFFLINE))) {
                OperatingConfigPayloadPOJO.Signatures signatures = OperationConfig.INSTANCE.
                        getOperatingConfigPayloadPojo().getAsnpData().getAdobeCertSignedValues().
                        getSignatures();
                signatureValues = NGLUtil.getSignatureListFromOperatingConfigPayload(signatures);
            }

            // Swapping in the filled payload means the signatures are checked over the real
            // licence values rather than the template's placeholders.
            nglSignedProfile.setPayload(getLatestASNP().getPayload());
            // Signature i from the list is placed at slot i of the signed profile, so the list
            // order must match the profile's signature order.
            for (int i=0;i< signatureValues.size();i++){
                OCKeyValuePair pair = signatureValues.get(i);
                nglSignedProfile.setSignature(i, pair.getValue());
            }
            String certPath = OSManagerFactory.INSTANCE.getOSManager().
                    getAdobeCommonFilesCertificatesDirectory();
            EnvironmentDiscoverer.AdobeEnvironment env = EnvironmentDiscoverer.INSTANCE.getEnvironment();
            OperatingMode ocMode = OperationConfig.INSTANCE.getOperatingMode();
            // The accepted certificate fingerprints are chosen per environment and operating mode,
            // so a profile signed for another environment fails here.
            String[] asnpFingerPrints = AsnpCertificatesUtil.getICFingerprints(env, ocMode);
            COPVerifierConfig config = new COPVerifierConfig(certPath);
            COPVerifier copVerifier = new COPVerifier(config);

            SPValidityCheckParams validityCheckParams = new SPValidityCheckParams(nglSignedProfile, certPath, asnpFingerPrints, true);

            boolean valid = copVerifier.isValidSignedProfile(validityCheckParams);
            if(valid)
                return true;
            else
                return false;

        } catch (JSONException e) {
            NGLLogUtil.logError("Error parsing ASNP response from COP server", e);
            return false;

        }
    }

    /*Create JSON for FRL Connected scenario*/
    private String createFRLRequestJSON() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        FRLRequest frlRequest = createFRLRequest();
        return objectMapper.writeValueAsString(frlRequest);
    }

    /**
     * Builds latestASNP from the template file named by getASNPFile: decode the payload, fill
     * placeholders, re-encode, check mode and app id, then store. Throws when no operating config
     * is loaded (null path) or the file does not exist.
     */
    void updateASNP(String response) throws Exception {
        String asnpFilePath = getASNPFile();
        if(null != asnpFilePath && new File(asnpFilePath).exists()) {
            String asnpContent = NGLUtil.readFile(asnpFilePath);
            ObjectMapper asnpMapper = new ObjectMapper();
            ASNP asnp = asnpMapper.readValue(asnpContent, ASNP.class);
            String payload = asnp.getPayload();

            // The payload is stored encoded, so it is decoded to plain text before the placeholder
            // tokens can be replaced as strings.
            String decodedASNPPayload = EncoderDecoder.decode(payload);
            NGLLogUtil.logDebug(decodedASNPPayload, false);

            if (OperationConfig.INSTANCE.getOperatingMode().equals(OperatingMode.FRL_CONNECTED)) {
                ObjectMapper responseObjectMapper = new ObjectMapper();
                // Server values are already strings in the response's adobeCertSignedValues.values
                // object and are substituted as-is.
                FRLResponse frlRespone = responseObjectMapper.readValue(response, FRLResponse.class);

                AdobeCertValues adobeCertValues = frlRespone.getAdobeCertSignedValues().getValues();
                decodedASNPPayload = decodedASNPPayload.replace(LICENSE_ID_PLACEHOLDER, adobeCertValues.getLicenseId())
                        .replace(EFFECTIVE_END_TIMESTAMP_PLACEHOLDER, adobeCertValues.getEffectiveEndTimestamp())
                        .replace(GRACE_TIME_PLACEHOLDER, adobeCertValues.getGraceTime())
                        .replace(LICENSED_FEATURES_PLACEHOLDER, adobeCertValues.getLicensedFeatures())
                        .replace(ENIGMA_DATA_PLACEHOLDER, adobeCertValues.getEnigmaData())
                        .replace(LICENSE_EXPIRY_TIMESTAMP_PLACEHOLDER, adobeCertValues.getLicenseExpiryTimestamp())
                        .replace(APP_ENTITLEMENT_STATUS_PLACEHOLDER, adobeCertValues.getAppEntitlementStatus())
                        .replace(LICENSE_EXPIRY_WARNING_START_TIMESTAMP_PLACEHOLDER, adobeCertValues.getLicenseExpiryWarningStartTimestamp())
                        .replace(CREATED_FOR_VDI_PLACEHOLDER, adobeCertValues.getCreatedForVdi())
                        .replace(APP_REFRESH_INTERVAL_PLACEHOLDER, adobeCertValues.getAppRefreshInterval())
                        .replace(NGL_LIB_REFRESH_INTERVAL_PLACEHOLDER, adobeCertValues.getNglLibRefreshInterval())
                        .replace(PROFILE_STATUS_PLACEHOLDER, adobeCertValues.getProfileStatus())
                        .replace(APP_PROFILE_PLACEHOLDER, adobeCertValues.getAppProfile())
                        .replace(COMMITMENT_PLACEHOLDER, adobeCertValues.getCommitment());
            } else { // FRL_ISOLATED and FRL_OFFLINE
                // The challenge check runs before any config value is used and throws
                // ChallengeCodeMismatchError if this machine or NPD id is not listed in the
                // licence.
                validateLicense();
                OperatingConfigPayloadPOJO.Values adobeCertSignedValues = OperationConfig.INSTANCE.
                        getOperatingConfigPayloadPojo().getAsnpData().getAdobeCertSignedValues().getValues();
                // Numeric config values are turned into text by concatenation with "", so a grace
                // time of 5 becomes "5" in the payload.
                decodedASNPPayload = decodedASNPPayload.replace(LICENSE_ID_PLACEHOLDER, adobeCertSignedValues.getLicenseId())
                        .replace(EFFECTIVE_END_TIMESTAMP_PLACEHOLDER, "" + adobeCertSignedValues.getEffectiveEndTimestamp())
                        .replace(GRACE_TIME_PLACEHOLDER, "" + adobeCertSignedValues.getGraceTime())
                        .replace(LICENSED_FEATURES_PLACEHOLDER, adobeCertSignedValues.getLicensedFeatures())
                        .replace(ENIGMA_DATA_PLACEHOLDER, adobeCertSignedValues.getEnigmaData())
                        .replace(LICENSE_EXPIRY_TIMESTAMP_PLACEHOLDER, "" + adobeCertSignedValues.getLicenseExpiryTimestamp())
                        .replace(APP_ENTITLEMENT_STATUS_PLACEHOLDER, adobeCertSignedValues.getAppEntitlementStatus())
                        .replace(LICENSE_EXPIRY_WARNING_START_TIMESTAMP_PLACEHOLDER, "" + adobeCertSignedValues.getLicenseExpiryWarningStartTimestamp())
                        .replace(APP_REFRESH_INTERVAL_PLACEHOLDER, "" + adobeCertSignedValues.getAppRefreshInterval())
                        .replace(NGL_LIB_REFRESH_INTERVAL_PLACEHOLDER, "" + adobeCertSignedValues.getNglLibRefreshInterval())
                        .replace(PROFILE_STATUS_PLACEHOLDER, adobeCertSignedValues.getProfileStatus())
                        .replace(APP_PROFILE_PLACEHOLDER, adobeCertSignedValues.getAppProfile())
                        .replace(COMMITMENT_PLACEHOLDER, adobeCertSignedValues.getCommitment());
            }

            NGLLogUtil.logDebug(decodedASNPPayload,false);
            // Re-encoded without padding before being set back on the ASNP object, replacing the
            // template payload.
            String encodedASNP = EncoderDecoder.encodeWithoutPadding(decodedASNPPayload);
            asnp.setPayload(encodedASNP);
            // Checked before setLatestASNP so that a mode or app-id mismatch throws and the new
            // profile is never stored.
            validateResponse(asnp);
            setLatestASNP(asnp);
        } else {
            NGLLogUtil.logInfo("NGL.asnp.filenotfound", asnpFilePath);
            throw new Exception("ASNP file not found");
        }
    }

    /**
     * Picks the challenge check for the current mode; connected mode has none here.
     */
    private void validateLicense() {
        if(OperationConfig.INSTANCE.getOperatingMode().equals(OperatingMode.FRL_ISOLATED))
            validateFRLIsolatedChallengeCode();
        else if(OperationConfig.INSTANCE.getOperatingMode().equals(OperatingMode.FRL_OFFLINE))
            validateFRLOfflineChallengeCode();
    }

    /**
     * Isolated mode: the activation code computed for this system must appear in the licence's
     * challengeCodes list.
     */
    private void validateFRLIsolatedChallengeCode() {
        String systemChallengeCode = ChallengeKeyWorker.getActivationCode(false);
        if (!validateChallengeCode(systemChallengeCode)) {
            throw new ChallengeCodeMismatchError(systemChallengeCode);
        }
    }

    /**
     * Offline mode: the SHA-1 hash of the config's NPD id must appear in the challengeCodes list.
     */
    private void validateFRLOfflineChallengeCode() {
        String npdId = OperationConfig.INSTANCE.getOperatingConfigPayloadPojo().getNpdId();
        String npdIdHash = EncoderDecoder.computeHash(npdId, "SHA-1");
        if(!validateChallengeCode(npdIdHash)) {
            throw new ChallengeCodeMismatchError(npdIdHash);
        }
    }

    /**
     * Decodes the customer-signed values, reads the challengeCodes array and returns true on the
     * first case-insensitive match; for example "abc123" matches a listed "ABC123", and an empty
     * list always gives false.
     */
    private boolean validateChallengeCode(String challengeCode) {
        String encodedCustomerCertSignedValues = OperationConfig.INSTANCE
                .getOperatingConfigPayloadPojo().getAsnpData()
                .getCustomerCertSignedValues().getValues();
        String decodedCustomerCertSignedValues = EncoderDecoder.decode(encodedCustomerCertSignedValues);
        JsonObject customerCertSignedValuesJson = new JsonObject(decodedCustomerCertSignedValues);
        JsonArray challengeCodes = customerCertSignedValuesJson.getJsonArray("challengeCodes");

        boolean challengeCodeMatched = false;
        for(int i=0 ; i < challengeCodes.length() ; i++) {
            String challengeCodeFromLicense = challengeCodes.getString(i);
            if(challengeCodeFromLicense.equalsIgnoreCase(challengeCode)) {
                challengeCodeMatched = true;
                break;
            }
        }
        return challengeCodeMatched;
    }

    /**
     * Rejects a filled payload whose control profile names a different runtime mode or an app id
     * other than the fixed expected value, throwing COPMismatchError with the field name, the
     * found value and the expected value.
     */
    private void validateResponse(ASNP asnp) {
        ASNPPayload asnpPayload = asnp.getPayloadObject();
        //FRL Offline mode follows FRL Isolated payload, so an offline config is validated against the isolated mode
        if(OperationConfig.INSTANCE.getOperatingConfigPayloadPojo().isFRLOffline()) {
            // The comparison uses the isolated value while the error reports FRL_OFFLINE as the
            // expected mode.
            if (!asnpPayload.getControlProfile().getNglLibRuntimeMode().equals(OperatingMode.FRL_ISOLATED.getValue()))
                throw new COPMismatchError("MODE", asnpPayload.getControlProfile().getNglLibRuntimeMode(),
                        OperatingMode.FRL_OFFLINE.getValue());
        } else {
            // Compared with the operating mode's toString, so it must produce the same text the
            // server writes in nglLibRuntimeMode.
            if (!asnpPayload.getControlProfile().getNglLibRuntimeMode().equals(OperationConfig.getInstance().getOperatingMode().toString())) {
                throw new COPMismatchError("MODE", asnpPayload.getControlProfile().getNglLibRuntimeMode(),
                        OperationConfig.getInstance().getOperatingMode().toString());
            }
        }
        if (!asnpPayload.getControlProfile().getNglAppId().equals("ColdFusion1")) {
            throw new COPMismatchError("APP_ID", asnpPayload.getControlProfile().getNglAppId(), "ColdFusion1");
        }
    }


    /**
     * Path of the template file: program data directory, the Asnps folder, then the template id
     * with the .asnp extension; template id "t1" gives <dir>/Asnps/t1.asnp.
     */
    private String getASNPFile() {

        if(OperationConfig.getInstance().getOperatingConfigPayloadPojo() == null) {
            // No operating config loaded, so there is no ASNP file path
            return null;
        }

        String asnpTemplateId = OperationConfig.getInstance().
                getOperatingConfigPayloadPojo().getAsnpData().getTemplateId();

        StringBuilder asnpFilePathBuilder = new StringBuilder(osManager.getAdobeColdfusionProgramDataDirectory());
        asnpFilePathBuilder.append(File.separator);
        asnpFilePathBuilder.append(ASNP_FOLDER);
        asnpFilePathBuilder.append(File.separator);
        asnpFilePathBuilder.append(asnpTemplateId);
        asnpFilePathBuilder.append(ASNP_FILE_EXTENSION);
        NGLLogUtil.logDebug("NGL.asnp.path", asnpFilePathBuilder.toString());

        return asnpFilePathBuilder.toString();
    }

    /* Get COP API URL */
    private String getCOPAPIURI() {
        OperatingConfigPayloadPOJO operatingCofig = OperationConfig.getInstance().getOperatingConfigPayloadPojo();
        StringBuilder getCOPAPIURI = new StringBuilder();
        getCOPAPIURI.append(operatingCofig.getProfileServerUrl());
        getCOPAPIURI.append(FRL_CONNECTED_PATH);
        return getCOPAPIURI.toString();
    }

    /* Create headers for COP API call */
    private Map<String, String> createHeaderMap() {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE, APPLICATION_JSON);
        headers.put(ACCEPT, APPLICATION_JSON);
        headers.put(X_API_KEY, APIConsumerConfig.INSTANCE.getApiKey());
        headers.put(X_SESSION_ID, UUID.randomUUID().toString());
        String reqId = UUID.randomUUID().toString();
        NGLLogUtil.logDebug("Request ID : " + reqId, false);
        headers.put(X_REQUEST_ID, reqId);
        return headers;
    }

    /**
     * Describes the licence template, the app and this device to the profile server; values come
     * from the operating config, the product version and the device and OS managers.
     */
    private FRLRequest createFRLRequest() {
        FRLRequest frlRequest = new FRLRequest();
        OperatingConfigPayloadPOJO operatingCofig = OperationConfig.getInstance().getOperatingConfigPayloadPojo();

        frlRequest.setAsnpTemplateId(operatingCofig.getAsnpData().getTemplateId());
        frlRequest.setNpdId(operatingCofig.getNpdId());
        frlRequest.setNpdPrecedence(operatingCofig.getNpdPrecedence());


        FRLRequest.AppDetails appDetails = new FRLRequest.AppDetails();
        // Sent empty, so the server is not told about any profile already held.
        appDetails.setCurrentAsnpId("");
        appDetails.setNglAppId(operatingCofig.getNglAppId());
        String cfVersionForNGL = Version.getVersionStringWithDotSeparator();
        appDetails.setNglAppVersion(cfVersionForNGL);
        appDetails.setNglLibVersion("1.0.0.1");

        frlRequest.setAppDetails(appDetails);

        FRLRequest.DeviceDetails deviceDetails = new FRLRequest.DeviceDetails();
        deviceDetails.setCurrentDate(DateFormatter.INSTANCE.getCurrentLocalFormattedDateTime());
        // The secondary device id is the one reported as this device's id.
        deviceDetails.setDeviceId(DeviceManagerFactory.INSTANCE.getDeviceManager().getSecondaryDeviceID());
        deviceDetails.setDeviceName(DeviceManagerFactory.INSTANCE.getDeviceManager().getDeviceName());
        deviceDetails.setEnableVdiMarkerExists(OSManagerFactory.INSTANCE.getOSManager().getEnableVdiMarkerExists());
        // Domain membership and virtual-environment flags are sent as fixed false values rather
        // than being detected.
        deviceDetails.setIsOsUserAccountInDomain(false);
        deviceDetails.setIsVirtualEnvironment(false);
        deviceDetails.setOsName(OSManagerFactory.INSTANCE.getOSManager().getOS());
        deviceDetails.setOsUserId(OSManagerFactory.INSTANCE.getOSManager().getOSUserID());
        deviceDetails.setOsVersion(OSManagerFactory.INSTANCE.getOSManager().getOSVersion());

        frlRequest.setDeviceDetails(deviceDetails);

        return  frlRequest;
    }

    public ASNP getLatestASNP() {
        return latestASNP;
    }

    /**
     * Also called by updateASNP once a filled profile passes validateResponse.
     */
    public void setLatestASNP(ASNP latestASNP) {
        this.latestASNP = latestASNP;
    }

    /**
     * Forces the next getASNP to rebuild from storage and the next getAndValidateLatestProfile to
     * rebuild from the server or config.
     */
    @Override
    public void resetASNP() {
        latestASNP = null;
    }

    /**
     * Memory first; when nothing is held, falls back to the cached profile, which may also be
     * null.
     */
    @Override public ASNP getASNP() {
        if (null == latestASNP) {
            return getAndValidateCachedProfile();
        }
        return latestASNP;
    }

    /**
     * Raised by validateResponse; key names the field (MODE or APP_ID), value1 is the payload's
     * value and value2 the expected one.
     */
    public static class COPMismatchError extends ApplicationException{
        public String key, value1, value2;
        public COPMismatchError(String k, String v1, String v2) {
            key = k;
            value1 = v1;
            value2 = v2;
        }
    }
    /**
     * Carries the computed challenge code that was not found in the licence list.
     */
    public static class ChallengeCodeMismatchError extends ApplicationException {
        public String code;
        public ChallengeCodeMismatchError(String code) {
            this.code = code;
        }
    }

    /**
     * Thrown by getAndValidateLatestProfile when signature verification fails.
     */
    public static class SignatureMismatchException extends ApplicationException {
    }

    /**
     * Thrown in connected mode when no response body was obtained from the server.
     */
    public static class COPSResponseNullError extends ApplicationException {
    }

    public static class COPSSSLHandshakeError extends ApplicationException {
    }

    public static class COPSNotAccessible extends ApplicationException {
    }

    /**
     * Storage key for the ASNP JSON, built from the fixed suffix, the discovered environment in
     * parentheses and the encoded operating-config prefix for the app id; the saved server
     * response uses this key plus "response".
     */
    @Override
    public String getAsnpKey() {
        return ADOBE_INFO_SUFFIX+" ("+ EnvironmentDiscoverer.INSTANCE.getEnvironment()+") "+
                OperationConfig.INSTANCE.encodeOperatingConfigFilenamePrefix(CFNGLController.INSTANCE.config.getNglAppId(),true);
    }
}
