/*
 * Holds a set of certificate values read by Jackson, with each JSON property bound by its
 * @JsonProperty name to a field of the same name. Every value is kept as a String, including
 * timestamps, intervals and flags, and no parsing or checking happens here. The class is
 * package-private, so only code in this package can use it.
 */
package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties
class AdobeCertValues {

    /**
     * This is held as text; turning it into a number is left to callers.
     */
    @JsonProperty("licenseExpiryTimestamp")
    private String licenseExpiryTimestamp;
    /**
     * This is kept as opaque text and is not interpreted here.
     */
    @JsonProperty("enigmaData")
    private String enigmaData;
    /**
     * This is a string even though it describes a time span; callers must parse it.
     */
    @JsonProperty("graceTime")
    private String graceTime;
    /**
     * This is a string, not a boolean, so callers decide how to read its value.
     */
    @JsonProperty("createdForVdi")
    private String createdForVdi;
    @JsonProperty("profileStatus")
    private String profileStatus;
    /**
     * This is kept as text like the other timestamps, with no check on its format.
     */
    @JsonProperty("effectiveEndTimestamp")
    private String effectiveEndTimestamp;
    /**
     * This is also a string timestamp with no conversion.
     */
    @JsonProperty("licenseExpiryWarningStartTimestamp")
    private String licenseExpiryWarningStartTimestamp;
    /**
     * Like appRefreshInterval, this is an interval kept as a string.
     */
    @JsonProperty("nglLibRefreshInterval")
    private String nglLibRefreshInterval;
    @JsonProperty("licenseId")
    private String licenseId;
    /**
     * This is a single string, with no splitting into separate features.
     */
    @JsonProperty("licensedFeatures")
    private String licensedFeatures;
    @JsonProperty("appRefreshInterval")
    private String appRefreshInterval;
    @JsonProperty("appEntitlementStatus")
    private String appEntitlementStatus;
    /**
     * This holds raw app-profile text, as ASNPPayload.appProfile does, and is not parsed here.
     */
    @JsonProperty("appProfile")
    private String appProfile;
    /**
     * This is kept as text with no interpretation.
     */
    @JsonProperty("commitment")
    private String commitment;

    public String getLicenseExpiryTimestamp() {
        return licenseExpiryTimestamp;
    }

    public void setLicenseExpiryTimestamp(String licenseExpiryTimestamp) {
        this.licenseExpiryTimestamp = licenseExpiryTimestamp;
    }

    public String getEnigmaData() {
        return enigmaData;
    }

    public void setEnigmaData(String enigmaData) {
        this.enigmaData = enigmaData;
    }

    public String getGraceTime() {
        return graceTime;
    }

    public void setGraceTime(String graceTime) {
        this.graceTime = graceTime;
    }

    public String getCreatedForVdi() {
        return createdForVdi;
    }

    public void setCreatedForVdi(String createdForVdi) {
        this.createdForVdi = createdForVdi;
    }

    public String getProfileStatus() {
        return profileStatus;
    }

    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    public String getEffectiveEndTimestamp() {
        return effectiveEndTimestamp;
    }

    public void setEffectiveEndTimestamp(String effectiveEndTimestamp) {
        this.effectiveEndTimestamp = effectiveEndTimestamp;
    }

    public String getLicenseExpiryWarningStartTimestamp() {
        return licenseExpiryWarningStartTimestamp;
    }

    public void setLicenseExpiryWarningStartTimestamp(String licenseExpiryWarningStartTimestamp) {
        this.licenseExpiryWarningStartTimestamp = licenseExpiryWarningStartTimestamp;
    }

    public String getNglLibRefreshInterval() {
        return nglLibRefreshInterval;
    }

    public void setNglLibRefreshInterval(String nglLibRefreshInterval) {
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

    public String getAppRefreshInterval() {
        return appRefreshInterval;
    }

    public void setAppRefreshInterval(String appRefreshInterval) {
        this.appRefreshInterval = appRefreshInterval;
    }

    public String getAppEntitlementStatus() {
        return appEntitlementStatus;
    }

    public void setAppEntitlementStatus(String appEntitlementStatus) {
        this.appEntitlementStatus = appEntitlementStatus;
    }

    public String getCommitment() {
        return commitment;
    }

    public void setCommitment(String commitment) {
        this.commitment = commitment;
    }

    public String getAppProfile() {
        return appProfile;
    }

    public void setAppProfile(String appProfile) {
        this.appProfile = appProfile;
    }
}
