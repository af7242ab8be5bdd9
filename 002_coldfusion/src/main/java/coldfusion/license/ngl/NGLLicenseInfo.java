/*
 * Holds the licensing state of the running server and turns it into localized banner text. Callers
 * fill the fields through setters, and LicenseStatus maps a status to a short banner line and a
 * longer HTML detail line. Some of those lines need numbers such as days to expiry, activation
 * type or clock-skew days left. The enum reads these from the instance returned by
 * ServiceFactory.getLicenseService().getNGLLicenseInfo(), not from any particular object, so those
 * values must be set on that shared instance before messages are built. ProfileStatus separately
 * turns a profile status string and reason code into a resource key and caches the localized text.
 */
package coldfusion.license.ngl;

import coldfusion.license.ngl.device.DeviceManagerFactory;
import coldfusion.license.ngl.operationConfig.OperatingMode;
import coldfusion.license.ngl.security.SecureStorageService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NGLLicenseInfo {
    
    /**
     * Starts every new instance in named-user mode. That choice picks the account link used later
     * by getDetailedDisplayString.
     */
    public NGLLicenseInfo() {
        this.activationType = OperatingMode.NAMED_USER;
    }
    
    /**
     * Enum to list status of license
     */
    public enum LicenseStatus {
        /**
         * License is expired
         */
        EXPIRED,
        
        /**
         * Nearing Expiry of CF license
         */
        ABOUT_TO_EXPIRE,
        
        /**
         * License is active
         */
        ACTIVE,
        
        /**
         * License configuration is not done
         */
        NOT_ACTIVE,
        
        /**
         * Customer has crossed the offline usage limit
         */
        LICENSE_DAYS_LIMIT_CROSSED,
        
        /**
         * Check for Clock Skew error
         */
        CLOCK_SKEW,
        
        /**
         * Check for clock skew warning
         */
        CLOCK_SKEW_WARNING,

        /**
         * Profile License denied
         */
        PROFILE_DENIED,

        /**
         * License is used offline
         */
        OFFLINE;
        /**
         * returns display string for each status.
         */
        public String getDisplayString() {
            // Each constant maps to its own resource key. The default branch falls back to the
            // constant's name if a constant is added without a key.
            switch (this) {
            case EXPIRED:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG1");        
               
            case ABOUT_TO_EXPIRE:
                // The day count comes from the shared license-service instance, because an enum
                // constant holds no reference to an info object. For example, daysToExpire 5
                // yields MSG2 + " 5 " + MSG3.
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG2") + " "
                        + ServiceFactory.getLicenseService().getNGLLicenseInfo()
                                .getDaysToExpire()
                        + " " + RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG3");
     
            case ACTIVE:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG4");        
    
            case NOT_ACTIVE:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG5");        
    
            case LICENSE_DAYS_LIMIT_CROSSED:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG6");        
    
            case CLOCK_SKEW:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG7");        

            case CLOCK_SKEW_WARNING:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG8");        

            case PROFILE_DENIED:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG9");        
                
            case OFFLINE:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG10");      

            default:
                return this.name();
            }
        }
        
        public String getDetailedDisplayString() {
        	// The account link depends on the shared instance's activation type. Named-user mode
        	// swaps in a different target page, and every other mode keeps this default.
        	String url = "https://www.vendor.example/go/cf_frl_prod";
            if (ServiceFactory.getLicenseService().getNGLLicenseInfo().getActivationType().equals(OperatingMode.NAMED_USER)) {
            	url ="https://www.vendor.example/go/cf_nul_prod";
            }
            // Both HTML fragments are built before the switch for every status, including those
            // that return an empty string. The inline style and target attribute are embedded
            // directly in the markup, so the result is meant to be inserted as raw HTML.
            String licErrorLink = RB.getString(NGLLicenseInfo.class, "NGL_BANNER_DETAIL_MSG4")+"   <a target=\"_blank\" style='text-decoration: underline;\r\n" + 
                                                                                                        "    color: #dfe1e8;\r\n" + 
                                                                                                        "    font-weight: bold;\r\n" + 
                                                                                                        "    font-style: italic;' href ='https://www.vendor.example/go/cf_licensing_error'>here</a> "+RB.getString(NGLLicenseInfo.class,"NGL_BANNER_DETAIL_MSG5");
            String loginLink = RB.getString(NGLLicenseInfo.class, "NGL_BANNER_DETAIL_MSG6")+"  <a target=\"_blank\" style='text-decoration: underline;\r\n" + 
                                                                                                        "    color: #dfe1e8;\r\n" + 
                                                                                                        "    font-weight: bold;\r\n" + 
                                                                                                        "    font-style: italic;' href= '"+url+"'>account</a>  "+RB.getString(NGLLicenseInfo.class, "NGL_BANNER_DETAIL_MSG7");
            switch (this) {
            case EXPIRED:
                // Expiry and profile-denied messages append the account link and then the
                // licensing-error link, joined with single spaces.
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_DETAIL_MSG1")+" "+loginLink+" "+ licErrorLink;
                        
               
            case ABOUT_TO_EXPIRE:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_DETAIL_MSG2") +" "+loginLink+" "+ licErrorLink;
                
     
            // Active and not-active states have no detail text, so callers get an empty string
            // rather than null.
            case ACTIVE:
            return "";    
    
            case NOT_ACTIVE:
            return "";    
    
            case LICENSE_DAYS_LIMIT_CROSSED:
                // Reuses the short banner key, so the detail line for this state matches the
                // banner line and carries no links.
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_MSG6");        
    
            case CLOCK_SKEW:
                return  RB.getString(NGLLicenseInfo.class, "NGL_BANNER_DETAIL_MSG3")+" "+ licErrorLink;        

            case CLOCK_SKEW_WARNING:
                // The remaining clock-skew days are read from the shared instance and passed as an
                // argument into the message. This makes the text depend on setClockSkewDaysLeft
                // having been called there.
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_DETAIL_MSG8",ServiceFactory.getLicenseService().getNGLLicenseInfo().getClockSkewDaysLeft())+" "+licErrorLink;
                        
            case PROFILE_DENIED:
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_DETAIL_MSG9")+" "+loginLink+" "+ licErrorLink;
            case OFFLINE:
                SecureStorageService secureStorageService = SecureStorageService.getInstance();
                // A missing counter in secure storage counts as zero days used. A stored value
                // that is not an integer makes Integer.parseInt throw NumberFormatException out of
                // this method.
                int offlineDays = secureStorageService.get("nul_online_counter")!=null ? 
                        Integer.parseInt(secureStorageService.get("nul_online_counter")): 0;
                // Caps the used days at 30 so the remaining count shown never goes below zero. A
                // counter of 12 shows 18 days left, 45 is capped to show 0, and no counter shows
                // 30.
                offlineDays = offlineDays>30? 30 : offlineDays;
                return RB.getString(NGLLicenseInfo.class, "NGL_BANNER_DETAIL_MSG10",String.valueOf(30-offlineDays))+" "+ licErrorLink;

            default:
                return this.name();
            }
        }    
    }
    
    
    /**
     * Contains data related to profile status
     */
    public static class ProfileStatus {
        /**
         * The status string selects a reason table in STATUS_REASON_MAP, and the numeric reason
         * selects a key within it.
         */
        private final String status;
        private final int reason;
        private final String reasonText;
        private final String displayText;
        /**
         * Filled once in the static initializer before any constructor runs. It is only read
         * afterwards, in processDisplayText.
         */
        private static final Map<String, Map<Integer, String>> STATUS_REASON_MAP = new HashMap<>();

        static {
            // PROFILE_AVAILABLE reasons
            Map<Integer, String> profileAvailableReasons = new HashMap<>();
            // Reasons 1001 to 1003 share the generic default key rather than having their own
            // messages.
            profileAvailableReasons.put(1000, "NUL_SUBSCRIPTION_PROFILE_AVAILABLE_SUCCESS_1000");
            profileAvailableReasons.put(1001, "NUL_SUBSCRIPTION_PROFILE_DEFAULT_MESSAGE");
            profileAvailableReasons.put(1002, "NUL_SUBSCRIPTION_PROFILE_DEFAULT_MESSAGE");
            profileAvailableReasons.put(1003, "NUL_SUBSCRIPTION_PROFILE_DEFAULT_MESSAGE");
            STATUS_REASON_MAP.put("PROFILE_AVAILABLE", profileAvailableReasons);

            // PROFILE_EXPIRED reasons
            Map<Integer, String> profileExpiredReasons = new HashMap<>();
            profileExpiredReasons.put(2000, "NUL_SUBSCRIPTION_PROFILE_EXPIRED_2000");
            STATUS_REASON_MAP.put("PROFILE_EXPIRED", profileExpiredReasons);

            // PROFILE_UNAVAILABLE reasons
            Map<Integer, String> profileUnavailableReasons = new HashMap<>();
            profileUnavailableReasons.put(3000, "NUL_SUBSCRIPTION_PROFILE_NOT_AVAILABLE_3000");
            STATUS_REASON_MAP.put("PROFILE_UNAVAILABLE", profileUnavailableReasons);

            // PROFILE_DENIED reasons
            Map<Integer, String> profileDeniedReasons = new HashMap<>();
            profileDeniedReasons.put(9000, "NUL_SUBSCRIPTION_PROFILE_DENIED_9000");
            profileDeniedReasons.put(9001, "NUL_SUBSCRIPTION_PROFILE_DENIED_9001");
            profileDeniedReasons.put(9002, "NUL_SUBSCRIPTION_PROFILE_DENIED_9002");
            profileDeniedReasons.put(9003, "NUL_SUBSCRIPTION_PROFILE_DENIED_9003");
            STATUS_REASON_MAP.put("PROFILE_DENIED", profileDeniedReasons);
        }

        public ProfileStatus(String status, int reason, String reasonText ) {
            this.status = status;
            this.reason = reason;
            this.reasonText = reasonText;
            // The display text is resolved once at construction and cached. A later locale change
            // or resource update does not affect an existing instance.
            this.displayText = processDisplayText();
        }

        public String getStatus() {
            return status;
        }

        public int getReason() {
            return reason;
        }

        public String getReasonText() {
            return reasonText;
        }

        public String getDisplayText() {
            return displayText;
        }

        private String processDisplayText() {
            // Unknown statuses and unknown reasons both fall back to the default key. For example,
            // "PROFILE_DENIED" with 9002 gives the 9002 key, the same status with 9999 gives the
            // default, and any unlisted status gives the default.
            Map<Integer, String> reasonMap = STATUS_REASON_MAP.get(status);
            
            if (reasonMap != null) {
                return getLocalizedDisplayText(reasonMap.getOrDefault(reason, "NUL_SUBSCRIPTION_PROFILE_DEFAULT_MESSAGE"));
            } else {
                return getLocalizedDisplayText("NUL_SUBSCRIPTION_PROFILE_DEFAULT_MESSAGE");
            }
        }
        
        private String getLocalizedDisplayText(String key) {
            return RB.getString(NGLLicenseInfo.class, key);
        }
    }
    
    /**
     * @return the licenseExpiry
     */
    public String getLicenseExpiry() {
        return licenseExpiry;
    }

    /**
     * Return licenseExpiry from time-stamp to date
     *
     * @return Expiry date
     */
    public Date getLicenseExpiryDate() {
        // A new formatter is created on every call, so no SimpleDateFormat instance is shared
        // between threads. The stored expiry text must match this pattern exactly to be read.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        // Returns null both when no expiry is stored and when the text cannot be parsed. Callers
        // cannot tell these two cases apart.
        if (getLicenseExpiry() != null) {
            try {
                date = sdf.parse(getLicenseExpiry());
                
            } catch (ParseException ex) {
                return null;
                
            }
        }
        
        return date;
    }
    
    /**
     * @param licenseExpiry the licenseExpiry to set
     */
    public void setLicenseExpiry(String licenseExpiry) {
        this.licenseExpiry = licenseExpiry;
    }

    /**
     * @return the entitlementStatus
     */
    public String getEntitlementStatus() {
        return entitlementStatus;
    }

    /**
     * @param entitlementStatus the entitlementStatus to set
     */
    public void setEntitlementStatus(String entitlementStatus) {
        this.entitlementStatus = entitlementStatus;
    }

    /**
     * @return the activationType
     */
    public OperatingMode getActivationType() {
        return activationType;
    }

    /**
     * @param activationType the activationType to set
     */
    public void setActivationType(OperatingMode activationType) {
        this.activationType = activationType;
    }

    /**
     * @return the edition
     */
    public int getEdition() {
        return edition;
    }

    /**
     * @param edition the edition to set
     */
    public void setEdition(int edition) {
        this.edition = edition;
    }

    /**
     * @return the profileStatus
     */
    public ProfileStatus getProfileStatus() {
        return profileStatus;
    }

    /**
     * @param profileStatus the profileStatus to set
     */
    public void setProfileStatus(ProfileStatus profileStatus) {
        this.profileStatus = profileStatus;
    }

    /**
     * @return the status
     */
    public LicenseStatus getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(LicenseStatus status) {
        this.status = status;
    }

    /**
     * @return the daysToExpire
     */
    public int getDaysToExpire() {
        return daysToExpire;
    }

    /**
     * @param daysToExpire the daysToExpire to set
     */
    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    /**
     * @return the hostname
     */
    public String getHostname() {
        // Looked up lazily from the device manager on first use and then cached. Passing null to
        // setHostname makes the next call look the name up again.
        if (null == hostname) {
            hostname = DeviceManagerFactory.INSTANCE.getDeviceManager().getDeviceName();
        }
        return hostname;
    }

    /**
     * @param hostname the hostname to set
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    
    /**
     * 
     * @return Activation Date
     */
    public String getActivationDate() {
        return activationDate;
    }

    /**
    *  Sets the ActivationDate
    * @param activationDate Activation Date
    */
    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    /**
     *
     * @return User's Email Id
     */
    public String getUserEmailId() {
        return this.userEmailId;
    }

    /**
	 * Sets User's Email Id
	 * @param userEmailId User's Email Id
	 */
    public void setUserEmailId(String userEmailId) {
        this.userEmailId = userEmailId;
    }

    /**
     * Clock Skew Days Number
     *
     * @return Number of clock skew days
     */
    public int getClockSkewDays() {
        return clockSkewDays;
    }

    /**
     * Sets the Number of clock skew days.
     *
     * @param clockSkewDays
     */
    public void setClockSkewDays(int clockSkewDays) {
        this.clockSkewDays = clockSkewDays;
    }

    /**
     * Clock Skew Days in seconds
     *
     * @return Total Clock Skew Days in seconds
     */
    public long getClockSkewDaysSecs() {
        return this.clockSkewDaysSecs;
    }

    /**
     * Sets the total clock skew days in seconds.
     * 
     * @param totalclockskewDaysSecs
     */
    public void setClockSkewDaysSecs(long totalclockskewDaysSecs) {
        // Stored as given, with no link to clockSkewDays. Callers must keep the day and second
        // values consistent themselves.
        this.clockSkewDaysSecs = totalclockskewDaysSecs;
    }
    /**
     * getDaysOffline
     * 
     * Get the Number of days offline
     * @return Number of days offline
     */
    public int getDaysOffline() {
        return daysOffline;
    }
    /**
     * setDaysOffline
     * Set the Number of days offline
     * @param daysOffline
     */
    public void setDaysOffline(int daysOffline) {
        this.daysOffline = daysOffline;
    }
    /**
     * Set Days Offline Remaining
     *
     * @param offlineDaysRemaining Days Offline Remaining
     */
    public void setOfflineDaysRemaining(int offlineDaysRemaining) {
        this.offlineDaysRemaining = offlineDaysRemaining;
    }

    /**
     * get Days Offline Remaining
     *
     * @return offline Days Remaining
     */
    public int getOfflineDaysRemaining() {
        return this.offlineDaysRemaining;
    }

    private String hostname = null;
    /**
     * Defaults to an empty string rather than null, so getLicenseExpiryDate goes through the parse
     * path until a real value is set.
     */
    private String licenseExpiry = "";
    private String entitlementStatus;
    private String activationDate;
    private String userEmailId;
    private OperatingMode activationType = OperatingMode.NAMED_USER;
    private ProfileStatus profileStatus;
    private int edition = 4;
    /**
     * New instances report NOT_ACTIVE, which has a banner line but an empty detail line, until a
     * caller sets another status.
     */
    private LicenseStatus status = LicenseStatus.NOT_ACTIVE;
    /**
     * Starts at the largest int so that, before a real value is set, expiry never looks near.
     */
    private int daysToExpire = Integer.MAX_VALUE;
    private int daysOffline = 0;
    /**
     * Starts at the same 30-day ceiling that the OFFLINE detail message caps against.
     */
    private int offlineDaysRemaining = 30;
    private int clockSkewDays = 0;
    private long clockSkewDaysSecs = 0;
    /**
     * Shown in the CLOCK_SKEW_WARNING detail message and read there from the shared instance. It
     * stays 0 until setClockSkewDaysLeft is called.
     */
    private long clockSkewDaysLeft;
    public void setClockSkewDaysLeft(long l){
        clockSkewDaysLeft = l;
    }
    public long getClockSkewDaysLeft(){
        return clockSkewDaysLeft;
    }
}
