/*
 * Jackson-bound holder for the license, entitlement and billing details of an activation
 * relationship profile, plus nested expiry-warning settings. Unknown JSON properties are ignored,
 * and the type is visible only inside its package.
 */
package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
class RelationshipProfile{
	/**
	 * Primitive, so a response that omits it leaves 0 rather than null; the same holds for
	 * licenseExpiryTimestamp.
	 */
	private long profileGenerationTimestamp;
	private String licenseId;
	private long licenseExpiryTimestamp;
	/**
	 * Kept as raw text; no value is checked here.
	 */
	private String appEntitlementStatus;
	private String activationType;
	private String billingStatus;
	/**
	 * Defaults to false when the JSON has no such property.
	 */
	private boolean usedForLegacyProfile;

	/**
	 * Stays null when the response has no expiry-warning object, so callers must check before
	 * reading it.
	 */
	private LicenseExpiryWarningControl licenseExpiryWarningControl;

	public long getProfileGenerationTimestamp() {
		return profileGenerationTimestamp;
	}

	public void setProfileGenerationTimestamp(long profileGenerationTimestamp) {
		this.profileGenerationTimestamp = profileGenerationTimestamp;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public long getLicenseExpiryTimestamp() {
		return licenseExpiryTimestamp;
	}

	public void setLicenseExpiryTimestamp(long licenseExpiryTimestamp) {
		this.licenseExpiryTimestamp = licenseExpiryTimestamp;
	}

	public String getAppEntitlementStatus() {
		return appEntitlementStatus;
	}

	public void setAppEntitlementStatus(String appEntitlementStatus) {
		this.appEntitlementStatus = appEntitlementStatus;
	}

	public String getActivationType() {
		return activationType;
	}

	public void setActivationType(String activationType) {
		this.activationType = activationType;
	}

	public String getBillingStatus() {
		return billingStatus;
	}

	public void setBillingStatus(String billingStatus) {
		this.billingStatus = billingStatus;
	}

	public boolean isUsedForLegacyProfile() {
		return usedForLegacyProfile;
	}

	public void setUsedForLegacyProfile(boolean usedForLegacyProfile) {
		this.usedForLegacyProfile = usedForLegacyProfile;
	}

	public LicenseExpiryWarningControl getLicenseExpiryWarningControl() {
		return licenseExpiryWarningControl;
	}

	public void setLicenseExpiryWarningControl(LicenseExpiryWarningControl licenseExpiryWarningControl) {
		this.licenseExpiryWarningControl = licenseExpiryWarningControl;
	}



}
