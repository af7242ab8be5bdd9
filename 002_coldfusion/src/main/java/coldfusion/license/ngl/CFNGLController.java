/*
 * Holds licensing state for one process as an enum singleton and drives license-profile lookup.
 * initialize records the registration ID and edition, extracts runtime details into
 * OperationConfig, calls resetASNP on the profile manager, then runs fetchLicenseProfile.
 * fetchLicenseProfile prefers the cached ASNP, falls back to the latest one, and maps its payload
 * into a new NGLLicenseInfo. It then stores the ASNP and publishes that info. getNGLLicenseInfo
 * overrides everything with a fixed active edition-2 record on a valid AWS instance.
 */
package coldfusion.license.ngl;

import coldfusion.license.CFAWSInstance;
import coldfusion.license.LicenseDeploymentType;
import coldfusion.license.ngl.config.NGLAppConfig;
import coldfusion.license.ngl.device.DeviceManagerFactory;
import coldfusion.license.ngl.ims.IMSConnector;
import coldfusion.license.ngl.ims.ImsAuthUrlType;
import coldfusion.license.ngl.lps.RegisterCF;
import coldfusion.license.ngl.operationConfig.OperatingMode;
import coldfusion.license.ngl.operationConfig.OperationConfig;
import coldfusion.license.ngl.profile.ProfileManager;
import coldfusion.license.ngl.profile.ProfileManagerFactory;
import coldfusion.license.ngl.profile.impl.ASNP;
import coldfusion.license.ngl.profile.impl.ASNPPayload;
import coldfusion.license.ngl.storage.StorageManagerFactory;
import coldfusion.license.ngl.util.DateFormatter;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * This class Controls NGL workflow
 */

public enum CFNGLController {
    INSTANCE;

    /**
     * Carries the app ID "ColdFusion1", which initialize passes to extractRuntimeDetails.
     */
    public NGLAppConfig config;
    /**
     * Replaced as a whole by fetchLicenseProfile rather than updated field by field.
     */
    private NGLLicenseInfo licenseInfo;

    /**
     * Set only on the named-user path; otherwise it keeps its previous value.
     */
    private String accountIdent="";
    private RegisterCF registerCF;
    private String registrationId="";
    private String userSelectedEdition="";
    private LicenseDeploymentType.DeploymentType deploymentType;
    /**
     * fetchLicenseProfile only ever sets this to true; only setNUL can clear it.
     */
    private boolean isNUL;

    private CFNGLController() {
        NGLAppConfig config = new NGLAppConfig();
        config.setNglAppId("ColdFusion1");
        this.config = config;
        registerCF = new RegisterCF();
        licenseInfo = new NGLLicenseInfo();
    }

    public static void main(String[] args) {
    }

    public void initialize(String npdID, String registrationId, String userSelectedEdition) throws Exception {
        initialize(npdID, registrationId, userSelectedEdition, false);
    }

    /**
     * When force is false, a blank info object is installed first, so a failed fetch leaves no
     * stale status; when it is true, the old info stays until the fetch replaces it, and the
     * latest profile is fetched even if a cached one exists.
     */
    public void initialize(String npdID, String registrationId, String userSelectedEdition, boolean force) throws Exception {

        this.registrationId = registrationId;
        this.userSelectedEdition = userSelectedEdition;

        if(!force) {
            this.licenseInfo = new NGLLicenseInfo();
        }

        // Runtime details must be extracted first, because fetchLicenseProfile reads the operating
        // mode from OperationConfig.
        OperationConfig.getInstance().extractRuntimeDetails(config.getNglAppId(), npdID);
        ProfileManagerFactory.INSTANCE.getProfileManager().resetASNP();
        fetchLicenseProfile(force);
    }

    public boolean isNUL() {
        return isNUL;
    }

    public void setNUL(boolean NUL) {
        isNUL = NUL;
    }

    /**
     * Uses the cached ASNP unless it is missing or force is set. If fetching the latest profile
     * throws, a cached one is kept, and with no cache the exception propagates. If the latest is
     * also null, a blank info with no status is published.
     */
    private void fetchLicenseProfile(boolean force) throws Exception {

        ProfileManager profile = ProfileManagerFactory.INSTANCE.getProfileManager();
        ASNP asnp = profile.getAndValidateCachedProfile();
        NGLLicenseInfo nglLicenseInfo = new NGLLicenseInfo();
        OperatingMode operatingMode = OperationConfig.INSTANCE.getOperatingMode();
        if(asnp == null || (force)) {
            if(asnp == null) {
                NGLLogUtil.logDebug("NGL.ss.null");
            }
            try {
                asnp = profile.getAndValidateLatestProfile(force);
            } catch(Exception e) {
                if(asnp == null) {
                    throw e;
                }
            }
        }
        if (asnp != null) {
            NGLLogUtil.logDebug("NGL.asnpfound");
            ASNPPayload asnpPayload = asnp.getPayloadObject();
            if(asnpPayload != null) {
                nglLicenseInfo.setActivationType(operatingMode);
                NGLLogUtil.logDebug("NGL.profileStatus", asnpPayload.getProfileStatus());
                boolean isNamedUserOperatingMode = operatingMode.equals(OperatingMode.NAMED_USER);
                // In named user mode the profile only counts when the status reason is 1000
                if (asnpPayload.getProfileStatus().equals("PROFILE_AVAILABLE") && (asnpPayload.getProfileStatusReason() == 1000 || !isNamedUserOperatingMode)) {
                    // These defaults are overwritten by the payload straight away.
                    long expiryTimestamp = 0;
                    int edition = 2;

                    expiryTimestamp = asnpPayload.getSubscriptionEndTimestamp();
                    edition = asnpPayload.getLicenseType();
                    
                    // Named-user mode with fulfillable items records the account and e-mail; every
                    // other case, including named user without items, records the entitlement
                    // status instead.
                    if(isNamedUserOperatingMode && asnpPayload.getFulfillableItems() != null) {
                        accountIdent = asnpPayload.getAccountIdent();
                        nglLicenseInfo.setUserEmailId(asnp.getEmailId());
                        setNUL(true);
                    } else {
                        nglLicenseInfo.setEntitlementStatus(asnpPayload.getAppEntitlementStatus());
                    }

                    // A JEEStandardLicenseException thrown here escapes before the info is
                    // published or the ASNP is stored.
                    validateEdition(edition);

                    nglLicenseInfo.setEdition(edition);
                    nglLicenseInfo.setStatus(NGLLicenseInfo.LicenseStatus.ACTIVE);

                    // The property overrides the profile's expiry; a non-numeric value throws
                    // NumberFormatException.
                    if(System.getProperty("coldfusion.license.expiryTimestamp") != null) {
                        expiryTimestamp = Long.valueOf(System.getProperty("coldfusion.license.expiryTimestamp"));
                    }
                    nglLicenseInfo.setLicenseExpiry(DateFormatter.INSTANCE.getFormattedDateTime(expiryTimestamp));
                } else if (asnpPayload.getProfileStatus().equals("PROFILE_EXPIRED")) {
                    nglLicenseInfo.setStatus(NGLLicenseInfo.LicenseStatus.EXPIRED);
                    NGLLogUtil.logError("NGL.profile.expired", null);
                } else if (asnpPayload.getProfileStatus().equals("PROFILE_DENIED")) {
                    nglLicenseInfo.setStatus(NGLLicenseInfo.LicenseStatus.PROFILE_DENIED);
                    NGLLogUtil.logError("NGL.profile.denied", null);
                }
                // Recorded for any status, so an unrecognised status still gets a ProfileStatus
                // but no LicenseStatus.
                NGLLicenseInfo.ProfileStatus profileStatus = new NGLLicenseInfo.ProfileStatus(asnpPayload.getProfileStatus(),
                                                                                             asnpPayload.getProfileStatusReason(),
                                                                                             asnpPayload.getProfileStatusReasonText());
                nglLicenseInfo.setProfileStatus(profileStatus);
            }
            // Stored even when the payload is null or the status is not available.
            storeASNP(asnp);
        }
         setNGLLicenseInfo(nglLicenseInfo);
    }

    /**
     * Edition 1 is rejected when the license service reports server type 2; any other pairing
     * passes, and a null service skips the check.
     */
    private void validateEdition(int edition) {
        if(edition == 1) {
            if(ServiceFactory.getLicenseService() != null &&
                    ServiceFactory.getLicenseService().getServerType() == 2) {
                throw new JEEStandardLicenseException();
            }
        }
    }

    /**
     * Serialises the ASNP with Jackson and saves it under the profile manager's key; failures are
     * logged, not thrown.
     */
    public void storeASNP(ASNP asnp) {
        ObjectMapper asnpMapper = new ObjectMapper();
        try {
            String asnpJson = asnpMapper.writeValueAsString(asnp);
            NGLLogUtil.logDebug("NGL.store.asnp");
            boolean isAsnpSaved = StorageManagerFactory.INSTANCE.getStorageManager().saveASNP(ProfileManagerFactory.INSTANCE.getProfileManager().getAsnpKey(), asnpJson);
            if(!isAsnpSaved) {
                NGLLogUtil.logError("ASNP can not be saved in secure storage");
            }
        } catch (JsonProcessingException e) {
            NGLLogUtil.logError(e);
        }
    }

    public void deleteASNP(){
        NGLLogUtil.logDebug("NGL.delete.asnp");
        boolean isAsnpDeleted = StorageManagerFactory.INSTANCE.getStorageManager().deleteASNP(ProfileManagerFactory.INSTANCE.getProfileManager().getAsnpKey());
        if(!isAsnpDeleted) {
            // A missing entry counts as normal and is only logged at debug level.
            NGLLogUtil.logDebug("ASNP not found in secure storage for deletion",false);
        }
    }


    /**
     * On a valid AWS instance a new object is built on each call and the stored info is ignored.
     */
    public NGLLicenseInfo getNGLLicenseInfo() {
        if(CFAWSInstance.isValid()){
            NGLLicenseInfo nglLicenseInfo = new NGLLicenseInfo();
            nglLicenseInfo.setEdition(2);
            nglLicenseInfo.setStatus(NGLLicenseInfo.LicenseStatus.ACTIVE);
            return nglLicenseInfo;
        }
        return licenseInfo;
    }

    public void setNGLLicenseInfo(NGLLicenseInfo NGLLicenseInfo) {
        this.licenseInfo = NGLLicenseInfo;
    }

    public String getIMSAuthURL(String registrationId, ImsAuthUrlType imsAuthUrlType) {
        String authURL = IMSConnector.INSTANCE.getImsAuthorizeEndpoint(DeviceManagerFactory.INSTANCE.getDeviceManager().getSecondaryDeviceID(),
                                                                registrationId, imsAuthUrlType);
        return authURL;
    }

    /**
     * The fields change only after registration succeeds, so an exception leaves the previous
     * values in place.
     */
    public void registerCF(String registrationId, LicenseDeploymentType.DeploymentType deploymentType) throws Exception {
        registerCF.registerCF(registrationId);
        this.registrationId = registrationId;
        this.deploymentType = deploymentType;
    }

    public String getAccountIdent() {
        return accountIdent;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getUserSelectedEdition() {
        return userSelectedEdition;
    }

    public LicenseDeploymentType.DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public static class JEEStandardLicenseException extends ApplicationException {
        public JEEStandardLicenseException() {
            super();
        }

        public JEEStandardLicenseException(Throwable throwable) {
            super(throwable);
        }
    }
}
