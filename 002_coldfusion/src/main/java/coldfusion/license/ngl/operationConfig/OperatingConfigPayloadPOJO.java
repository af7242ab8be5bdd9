/*
 * Maps an operating config JSON payload onto nested Jackson beans. The top level holds
 * identifiers, a precedence, a profile server URL and request parameter lists, while AsnpData
 * groups a template id, customer certificate headers and two signed-value blocks. Jackson builds
 * each object through its no-argument constructor, then fills it through setters or annotated
 * fields. Unknown keys are dropped only in classes marked with @JsonIgnoreProperties(ignoreUnknown
 * = true). The one piece of logic ties overrideDevice to deploymentMode: setting overrideDevice to
 * true overwrites the mode, so the two must be read together.
 */
package coldfusion.license.ngl.operationConfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Payload keys with no matching property are skipped here instead of failing the read. The
 * annotation covers only this outer class, so each nested class needs its own.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OperatingConfigPayloadPOJO {

    private String id;
    private String npdId;
    private String nglAppId;
    /**
     * Primitive int, so a payload without npdPrecedence leaves it at 0, never null.
     */
    private int npdPrecedence;

    /**
     * Also drives deploymentMode through setOverrideDevice, and it is the only value isFRLOffline
     * reports.
     */
    private boolean overrideDevice;

    @JsonProperty("asnpData")
    private AsnpData asnpData;

    private String profileServerUrl;

    private ProfileRequestPayloadParams profileRequestPayloadParams;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNpdId() {
        return npdId;
    }

    public void setNpdId(String npdId) {
        this.npdId = npdId;
    }

    public String getNglAppId() {
        return nglAppId;
    }

    public void setNglAppId(String nglAppId) {
        this.nglAppId = nglAppId;
    }

    public int getNpdPrecedence() {
        return npdPrecedence;
    }

    public void setNpdPrecedence(int npdPrecedence) {
        this.npdPrecedence = npdPrecedence;
    }

    public AsnpData getAsnpData() {
        return asnpData;
    }

    public void setAsnpData(AsnpData asnpData) {
        this.asnpData = asnpData;
    }

    public String getProfileServerUrl() {
        return profileServerUrl;
    }

    public void setProfileServerUrl(String profileServerUrl) {
        this.profileServerUrl = profileServerUrl;
    }

    public ProfileRequestPayloadParams getProfileRequestPayloadParams() {
        return profileRequestPayloadParams;
    }

    public void setProfileRequestPayloadParams(ProfileRequestPayloadParams profileRequestPayloadParams) {
        this.profileRequestPayloadParams = profileRequestPayloadParams;
    }

    /**
     * Starts as the empty string from its initializer, not null, and may already have been
     * replaced by setOverrideDevice(true).
     */
    public String getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(String deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    public Branding getBranding() {
        return branding;
    }

    public void setBranding(Branding branding) {
        this.branding = branding;
    }

    public boolean isOverrideDevice() {
        return overrideDevice;
    }

    /**
     * Reads only overrideDevice and never looks at deploymentMode, so a mode set to the
     * FRL_OFFLINE value through setDeploymentMode alone still yields false here. As a public
     * boolean is-getter, Jackson also picks it up as an extra property when serializing.
     */
    public boolean isFRLOffline(){
        return isOverrideDevice();
    }

    /**
     * Passing true forces deploymentMode to OperatingMode.FRL_OFFLINE's value. Passing false
     * leaves deploymentMode untouched, so a mode forced earlier survives. When the JSON supplies
     * both keys, whichever setter Jackson calls last decides the mode.
     */
    public void setOverrideDevice(boolean overrideDevice) {
        this.overrideDevice = overrideDevice;
        if (overrideDevice){
            this.deploymentMode = OperatingMode.FRL_OFFLINE.getValue();
        }
    }

    /**
     * Has no ignoreUnknown annotation, so unexpected keys inside this object are handled by the
     * mapper's own configuration rather than skipped here.
     */
    public static class AsnpData {

        private String templateId;

        /**
         * Left null, not empty, when the key is absent, so callers must check it before iterating.
         */
        private List<CustomerCertHeader> customerCertHeaders;

        private AdobeCertSignedValues adobeCertSignedValues;
        private CustomerCertSignedValues customerCertSignedValues;

        public String getTemplateId() {
            return templateId;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public AdobeCertSignedValues getAdobeCertSignedValues() {
            return adobeCertSignedValues;
        }

        public void setAdobeCertSignedValues(AdobeCertSignedValues adobeCertSignedValues) {
            this.adobeCertSignedValues = adobeCertSignedValues;
        }

        public CustomerCertSignedValues getCustomerCertSignedValues() {
            return customerCertSignedValues;
        }

        public void setCustomerCertSignedValues(CustomerCertSignedValues customerCertSignedValues) {
            this.customerCertSignedValues = customerCertSignedValues;
        }

        public List<CustomerCertHeader> getCustomerCertHeaders() {
            return customerCertHeaders;
        }

        public void setCustomerCertHeaders(List<CustomerCertHeader> customerCertHeaders) {
            this.customerCertHeaders = customerCertHeaders;
        }


    }

    /**
     * Unlike AdobeCertSignedValues, its values property is a plain String, so the payload must
     * carry a JSON string there rather than a nested object.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomerCertSignedValues{
        @JsonProperty("signatures")
        private CustomerSignatures signatures;

        @JsonProperty("values")
        private String values;

        public CustomerSignatures getSignatures() {
            return signatures;
        }

        public void setSignatures(CustomerSignatures signatures) {
            this.signatures = signatures;
        }

        public String getValues() {
            return values;
        }

        public void setValues(String values) {
            this.values = values;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AdobeCertSignedValues {
        @JsonProperty("signatures")
        private Signatures signatures;

        @JsonProperty("values")
        private Values values;

        public Signatures getSignatures() {
            return signatures;
        }

        public void setSignatures(Signatures signatures) {
            this.signatures = signatures;
        }

        public Values getValues() {
            return values;
        }

        public void setValues(Values values) {
            this.values = values;
        }
    }

    /**
     * Both customer signatures are plain strings bound by their own key names, and either one
     * stays null when its key is missing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CustomerSignatures{
        @JsonProperty("customerSignature2")
        private String customerSignature2;

        @JsonProperty("customerSignature1")
        private String customerSignature1;

        public String getCustomerSignature2() {
            return customerSignature2;
        }

        public void setCustomerSignature2(String customerSignature2) {
            this.customerSignature2 = customerSignature2;
        }

        public String getCustomerSignature1() {
            return customerSignature1;
        }

        public void setCustomerSignature1(String customerSignature1) {
            this.customerSignature1 = customerSignature1;
        }
    }

    /**
     * Holds signature1 and signature2 as strings, and either one stays null when its key is absent
     * from the payload.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Signatures {
        @JsonProperty("signature1")
        private String signature1;

        @JsonProperty("signature2")
        private String signature2;

        public String getSignature1() {
            return signature1;
        }

        public void setSignature1(String signature1) {
            this.signature1 = signature1;
        }

        public String getSignature2() {
            return signature2;
        }

        public void setSignature2(String signature2) {
            this.signature2 = signature2;
        }
    }

    /**
     * Timestamps and intervals are primitive longs, so any missing key reads as 0 rather than
     * null. Callers therefore cannot tell an absent value from an explicit zero, and this class
     * fixes no unit for them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Values {

        @JsonProperty("licenseExpiryTimestamp")
        private long licenseExpiryTimestamp;

        @JsonProperty("enigmaData")
        private String enigmaData;

        @JsonProperty("graceTime")
        private long graceTime;

        @JsonProperty("appProfile")
        private String appProfile;

        @JsonProperty("commitment")
        private String commitment;

        @JsonProperty("profileStatus")
        private String profileStatus;

        @JsonProperty("effectiveEndTimestamp")
        private long effectiveEndTimestamp;

        @JsonProperty("licenseExpiryWarningStartTimestamp")
        private long licenseExpiryWarningStartTimestamp;

        @JsonProperty("nglLibRefreshInterval")
        private long nglLibRefreshInterval;

        @JsonProperty("licenseId")
        private String licenseId;

        @JsonProperty("licensedFeatures")
        private String licensedFeatures;

        @JsonProperty("appRefreshInterval")
        private long appRefreshInterval;

        @JsonProperty("appEntitlementStatus")
        private String appEntitlementStatus;

        public String getCommitment() {
            return commitment;
        }

        public long getLicenseExpiryTimestamp() {
            return licenseExpiryTimestamp;
        }

        public void setLicenseExpiryTimestamp(long licenseExpiryTimestamp) {
            this.licenseExpiryTimestamp = licenseExpiryTimestamp;
        }

        public String getEnigmaData() {
            return enigmaData;
        }

        public void setEnigmaData(String enigmaData) {
            this.enigmaData = enigmaData;
        }

        public long getGraceTime() {
            return graceTime;
        }

        public String getAppProfile() {
            return appProfile;
        }

        public void setAppProfile(String appProfile) {
            this.appProfile = appProfile;
        }

        public void setGraceTime(long graceTime) {
            this.graceTime = graceTime;
        }

        public String getProfileStatus() {
            return profileStatus;
        }

        public void setProfileStatus(String profileStatus) {
            this.profileStatus = profileStatus;
        }

        public long getEffectiveEndTimestamp() {
            return effectiveEndTimestamp;
        }

        public void setEffectiveEndTimestamp(long effectiveEndTimestamp) {
            this.effectiveEndTimestamp = effectiveEndTimestamp;
        }

        public long getLicenseExpiryWarningStartTimestamp() {
            return licenseExpiryWarningStartTimestamp;
        }

        public void setLicenseExpiryWarningStartTimestamp(long licenseExpiryWarningStartTimestamp) {
            this.licenseExpiryWarningStartTimestamp = licenseExpiryWarningStartTimestamp;
        }

        public long getNglLibRefreshInterval() {
            return nglLibRefreshInterval;
        }

        public void setNglLibRefreshInterval(long nglLibRefreshInterval) {
            this.nglLibRefreshInterval = nglLibRefreshInterval;
        }

        public String getLicenseId() {
            return licenseId;
        }

        public void setLicenseId(String licenseId) {
            this.licenseId = licenseId;
        }

        public String getLicensedFeatures() {
            return licensedFeatures;
        }

        public void setLicensedFeatures(String licensedFeatures) {
            this.licensedFeatures = licensedFeatures;
        }

        public long getAppRefreshInterval() {
            return appRefreshInterval;
        }

        public void setAppRefreshInterval(long appRefreshInterval) {
            this.appRefreshInterval = appRefreshInterval;
        }

        public String getAppEntitlementStatus() {
            return appEntitlementStatus;
        }

        public void setAppEntitlementStatus(String appEntitlementStatus) {
            this.appEntitlementStatus = appEntitlementStatus;
        }
    }

    /**
     * The empty-string initializer runs when Jackson constructs the object, before any setter, so
     * setOverrideDevice(true) can later overwrite it. A payload with no deploymentMode key and
     * overrideDevice false leaves it empty.
     */
    private String deploymentMode = "";
    /**
     * Also lacks an ignoreUnknown annotation. Each list element pairs one header string with its
     * own signature string.
     */
    public static class CustomerCertHeader {

    private String header;
    private String signature;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
    }

    /**
     * Holds two string lists, one for the device and one for the app. Either list stays null when
     * its key is absent, and unknown keys fall to the mapper's setting.
     */
    public static class ProfileRequestPayloadParams {
        private List<String> deviceParams;
        private List<String> appParams;

        public List<String> getDeviceParams() {
            return deviceParams;
        }

        public void setDeviceParams(List<String> deviceParams) {
            this.deviceParams = deviceParams;
        }

        public List<String> getAppParams() {
            return appParams;
        }

        public void setAppParams(List<String> appParams) {
            this.appParams = appParams;
        }
    }

    /**
     * Holds a single name string. The outer branding field stays null when the payload has no
     * branding object.
     */
    public static class Branding {

        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Declared at the end of the class, but field position has no effect on binding. It maps to
     * the branding key through getBranding and setBranding.
     */
    private Branding branding;

}
