/*
 * Caches and validates the named-user license profile (ASNP) that the licensing service returns,
 * keeping the latest profile in memory and the one before it as a fallback. getASNP serves the
 * in-memory copy or loads it from storage, where getAndValidateCachedProfile checks the stored
 * response's signature before accepting it. getAndValidateLatestProfile polls the service, falls
 * back to the initial-profile call, and may carry the app profile over from the previous ASNP.
 * resetASNP is the only place prevASNP is set, so it must run before a refetch for that carry-over
 * to have anything to copy.
 */
package coldfusion.license.ngl.profile.impl;

import coldfusion.license.ngl.CFNGLController;
import coldfusion.license.ngl.environment.EnvironmentDiscoverer;
import coldfusion.license.ngl.lps.LpsController;
import coldfusion.license.ngl.operationConfig.OperationConfig;
import coldfusion.license.ngl.profile.ProfileManager;
import coldfusion.license.ngl.security.LpsSignUtils;
import coldfusion.license.ngl.storage.StorageManagerFactory;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.util.RB;

import com.restfb.json.JsonObject;

import java.util.Optional;

public enum NULProfileManager implements ProfileManager {
	INSTANCE;
	
	private final String ADOBE_INFO_SUFFIX = "Adobe App Info";
	
	private final String NUL_LICENSE_STATUS_ACTIVATED = "Activated";
	
	private final String NUL_LICENSE_STATUS_DEACTIVATED = "Deactivated";
	
	/**
	 * Shared by every caller of the singleton; set by the fetch and cache paths, and cleared by
	 * resetASNP and by a failed signature check.
	 */
	private ASNP latestASNP;
	
	/**
	 * Profile held before the last resetASNP; consulted only to restore an app profile that the
	 * newly fetched one lacks.
	 */
	private ASNP prevASNP;
	
	
	/* (non-Javadoc)
	 * @see coldfusion.license.ngl.profile.ProfileManager#getAndValidateCachedProfile()
	 */ @Override
	public ASNP getAndValidateCachedProfile() {
		String cachedAsnpJson = StorageManagerFactory.INSTANCE.getStorageManager().getASNP(getAsnpKey());
		
		final String cachedResponse = StorageManagerFactory.INSTANCE.getStorageManager().getASNP(getAsnpKey() + "response");

		// A stored response without its ASNP is an orphan left by an earlier deletion, so it is
		// removed; the method then continues with the null ASNP.
		if (cachedAsnpJson == null && cachedResponse != null) {
			// try to recover from invalid state of having response even after deleting ASNP
			StorageManagerFactory.INSTANCE.getStorageManager().deleteASNP(getAsnpKey() + "response");
		}

		if (cachedAsnpJson != null) {
			// If cached ASNP has  valid response then a valid signature will be obtained from same
			if (cachedResponse == null) {
				NGLLogUtil.logDebug("Could not read response from cache", false);
				return null;
			}
			// else, if response with ASNP exists, we validate signature
			final JsonObject responseObject = new JsonObject(cachedResponse);

			final boolean signatureValid = LpsSignUtils.verifySignature(responseObject);
			if (!signatureValid) {
				// Also drops the in-memory profile, so later getASNP calls reload and recheck the
				// cache.
				latestASNP = null;
				NGLLogUtil.logError(
						RB.getString(NGLLogUtil.class, "NGL.Lps.signature.mismatch"));
				return null;
			}
			NGLLogUtil.logDebug("Signature validation successful", false);
		}
		return getASNPObjectFromJSON(cachedAsnpJson);
	}
	
	/* (non-Javadoc)
	 * @see coldfusion.license.ngl.profile.ProfileManager#getAndValidateLatestProfile()
	 */
	@Override
	public ASNP getAndValidateLatestProfile() throws Exception {
		return getAndValidateLatestProfile(false);
	}
	
	@Override
	public ASNP getAndValidateLatestProfile(boolean forceUpdate) throws Exception {
		// Return the in-memory ASNP unless an update is forced
		if (latestASNP != null && !forceUpdate) {
			return latestASNP;
	    }
        LpsController.LpsPollResponse lpsResponse = null;
        	// Polls with the registration id and account identity; a null poll result ends the
        	// call with null and leaves the in-memory profile as it was.
        	lpsResponse = LpsController.INSTANCE.getASNP(
            		CFNGLController.INSTANCE.getRegistrationId(),
            		CFNGLController.INSTANCE.getAccountIdent());
        
        if (lpsResponse == null) return null;
        // Only an activated named-user license replaces the in-memory profile; when forceUpdate is
        // true and the license is not activated, an earlier profile stays in place and the
        // fallback below is skipped.
        if (isNamedUserLicenseActivated(lpsResponse)) {
        	latestASNP = lpsResponse.getAsnpObject();
        	latestASNP.setEmailId(lpsResponse.getEmailId());
        }
        // if latest is not available then call getInitialASNP
        if (latestASNP == null) {
        	lpsResponse = LpsController.INSTANCE.getInitialASNP(CFNGLController.INSTANCE.getRegistrationId());
        	if (lpsResponse != null && lpsResponse.getHttpCode() == 200 && lpsResponse.getAsnp() != null) {
	            latestASNP = lpsResponse.getAsnpObject();
	        	latestASNP.setEmailId(lpsResponse.getEmailId());
	        	// If the previous profile had status PROFILE_AVAILABLE and the initial one does
	        	// not, the previous app profile is copied in, as happens after resetASNP.
	        	if (isASNPProfileAvailable(prevASNP) && !isASNPProfileAvailable(latestASNP)) {
		        	latestASNP.getPayloadObject().setAppProfile(prevASNP.getPayloadObject().getAppProfile());        		
		        	NGLLogUtil.logInfo("Profile Status Reason :" + latestASNP.getPayloadObject().getProfileStatusReasonText(), false);
	        	}
        	}
        }
        // The profile is returned only if its payload has a profile status; latestASNP itself
        // stays set either way.
        return validateAsnpResponse(latestASNP) ? latestASNP : null;
	}
	
	@Override
	public void resetASNP() {
		// Keeping the old profile lets the next getAndValidateLatestProfile restore its app
		// profile, while the next getASNP reloads from storage.
		this.prevASNP = this.latestASNP;
		this.latestASNP = null;
	}

	@Override
	public ASNP getASNP() {
		// A null cache result is not remembered, so each call retries storage until a profile is
		// found.
		if (latestASNP == null) {
			latestASNP = getAndValidateCachedProfile();
		}
		return latestASNP;
	}
	
	public void setLatestASNP(ASNP latestASNP) {
		this.latestASNP = latestASNP;
	}
	
	public boolean validateAsnpResponse(ASNP asnp) {
		// A valid ASNP should have a profile status if it arrived after a valid signature check
		if(asnp != null) {
			ASNPPayload asnpPayload = asnp.getPayloadObject();
			if (asnpPayload != null && asnpPayload.getProfileStatus() != null) {
				NGLLogUtil.logDebug("Profile status: " + asnpPayload.getProfileStatus(), false);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String getAsnpKey() {
		// Gives a key such as "Adobe App Info (<environment>) <encoded prefix>"; the cached
		// response is stored under the same key with "response" appended.
		final StringBuilder asnpKey = new StringBuilder();
		asnpKey.append(ADOBE_INFO_SUFFIX);
		asnpKey.append(" (");
		asnpKey.append(EnvironmentDiscoverer.INSTANCE.getEnvironment());
		asnpKey.append(") ");
		asnpKey.append(OperationConfig.INSTANCE.encodeOperatingConfigFilenamePrefix(
	            "ColdFusion1",
	            true));
		return asnpKey.toString();
	}
	
	public boolean isNamedUserLicenseActivated(LpsController.LpsPollResponse lpsResponse) {
		return namedUserLicenseStatusCheck(lpsResponse, NUL_LICENSE_STATUS_ACTIVATED);
	}
	
	public boolean isNamedUserLicenseDeactivated(LpsController.LpsPollResponse lpsResponse) {
		return namedUserLicenseStatusCheck(lpsResponse, NUL_LICENSE_STATUS_DEACTIVATED);
	}
	
	private boolean namedUserLicenseStatusCheck(LpsController.LpsPollResponse lpsResponse, String status) {
		// Needs HTTP 200 and an ASNP body; the status match ignores case, so "ACTIVATED" counts as
		// activated.
		if (lpsResponse == null || lpsResponse.getHttpCode() != 200 || lpsResponse.getAsnp() == null) return false;
        String activationStatus = lpsResponse.getActivationStatus();
        if (activationStatus == null || !activationStatus.equalsIgnoreCase(status)) return false;
        return true;
	}
	
	public boolean isASNPProfileAvailable(ASNP asnp) {
		// A null ASNP, payload or status all give false; the status comparison is case-sensitive.
		return (Boolean)Optional.ofNullable(asnp)
				.map(ASNP::getPayloadObject)
				.map(ASNPPayload::getProfileStatus)
				.map(profileStatus -> "PROFILE_AVAILABLE".equals(profileStatus))
				.orElse(false);
	}

}
