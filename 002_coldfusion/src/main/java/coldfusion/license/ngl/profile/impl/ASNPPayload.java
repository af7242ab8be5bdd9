/*
 * Maps a profile payload through Jackson setters and ignores unknown JSON properties. The app,
 * user, relationship and legacy profiles arrive as raw JSON strings and are parsed lazily with
 * restfb JSON into cached objects. Derived getters walk from the app profile to accessibleItems,
 * then to one selected accessible item, then to its source and fulfillable_items. When there are
 * several items, the choice uses subscription keys from AdobeFIConfig that match the edition the
 * user selected. Several fields double as caches, so results depend on the order of calls: a
 * selected item or computed fulfillable items stay in use until replaced.
 */
package coldfusion.license.ngl.profile.impl;

import coldfusion.license.LicenseEdition;
import coldfusion.license.ngl.CFNGLController;
import coldfusion.license.ngl.config.AdobeFIConfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;

import java.util.Iterator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ASNPPayload {

    /**
     * This is raw JSON text; appProfileObject caches its parsed form and is cleared by
     * setAppProfile.
     */
    private String appProfile;
    private JsonObject appProfileObject;
    private String nglAppId;

    /**
     * This is recomputed from the app profile on each getAccessibleItems call.
     */
    private JsonArray accessibleItems;
    /**
     * This holds the item last selected by getAccessibleItem; other getters read it instead of
     * selecting again.
     */
    private JsonObject accessibleItem;

    private String accessibleItemStatus;
    private JsonObject source;
    /**
     * This is cached once non-null and never cleared, even if the app profile changes.
     */
    private JsonObject fulfillableItems;
    /**
     * This holds the last code from getLicenseType: 1, 2 or 4.
     */
    private int licenseType;
    private JsonObject secondaryAppProfiles;
    private String legacyProfile;
    private JsonObject legacyProfileObject;
    private String userProfile;
    private JsonObject userProfileObject;
    private String frlProfile;
    /**
     * This is JSON array text; only its first element is used.
     */
    private String relationshipProfile;
    private JsonObject relationshipProfileObject;
    private ControlProfile controlProfile;

    private String serverId;
    private String id;
    private String responseType;
    private String profileStatus;
    private int profileStatusReason;
    private String profileStatusReasonText;
    private String appLicenseMode;
    private String additionalLegacyProfiles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public int getProfileStatusReason() {
        return profileStatusReason;
    }

    public void setProfileStatusReason(int profileStatusReason) {
        this.profileStatusReason = profileStatusReason;
    }

    public String getProfileStatusReasonText() {
        return profileStatusReasonText;
    }

    public void setProfileStatusReasonText(String profileStatusReasonText) {
        this.profileStatusReasonText = profileStatusReasonText;
    }

    public String getNglAppId() {
        // This parses the app profile on first use and stores the "appId" value in nglAppId on
        // every call.
        nglAppId = getAppProfileJson().getString("appId");
        return nglAppId;
    }

    //related to accessible items
    public JsonArray getAccessibleItems() {
        // When the app profile has no "accessibleItems" key, this gives null.
        if (getAppProfileJson() != null) {
            accessibleItems = getAppProfileJson().has("accessibleItems") ?
                    getAppProfileJson().getJsonArray("accessibleItems") : null;
        }
        return accessibleItems;
    }

    /**
     * Selection rules: with one item, that item is taken. With several, the subscription keys
     * follow the user-selected edition (STANDARD uses the standard keys; ENTERPRISE, any other
     * edition or no edition uses the enterprise keys). With no items, accessibleItem keeps its
     * previous value, which starts as null. The edition string is upper-cased and passed to
     * valueOf, which throws for a name that is not a LicenseEdition.
     */
    public JsonObject getAccessibleItem() {
        List<String> subscription_key = AdobeFIConfig.INSTANCE.getAdobeCENTSubscriptionKey();
        JsonArray accessibleItems = getAccessibleItems();
        // -1 marks "no array", so neither branch below runs.
        int length = accessibleItems != null ? accessibleItems.length() : -1;
        if (length == 1) {
            accessibleItem = accessibleItems.getJsonObject(0);
        }
        if (length > 1) {
            String userSelectedEdition = CFNGLController.INSTANCE.getUserSelectedEdition();
            if (userSelectedEdition != null && !userSelectedEdition.isEmpty()) {
                LicenseEdition edition = LicenseEdition.valueOf(userSelectedEdition.toUpperCase());
                switch (edition) {
                    case STANDARD:
                        subscription_key = AdobeFIConfig.INSTANCE.getAdobeCSTDSubscriptionKey();
                        break;
                    case ENTERPRISE:
                        subscription_key = AdobeFIConfig.INSTANCE.getAdobeCENTSubscriptionKey();
                        break;
                    default:
                        subscription_key = AdobeFIConfig.INSTANCE.getAdobeCENTSubscriptionKey();
                        break;
                }
            }
            else {
                subscription_key = AdobeFIConfig.INSTANCE.getAdobeCENTSubscriptionKey();
            }
            // pick the first item that holds one of the subscription keys; otherwise the last item stays selected
            for (int i = 0; i < length; i++) {
                accessibleItem = accessibleItems.getJsonObject(i);
                JsonObject s_adobe_cent_subscription = null;
                JsonObject fulfillableItem = accessibleItem.getJsonObject("fulfillable_items");
                // Keys are tried in list order, and the first key present in this item's
                // fulfillable_items counts as a match.
                for (String key : subscription_key) {
                    if (fulfillableItem.has(key)) {
                        s_adobe_cent_subscription = fulfillableItem.getJsonObject(key);
                        break;
                    }
                }
                if (s_adobe_cent_subscription != null) {
                    break;
                }
            }
        }
        return accessibleItem;
    }

    public String getAccessibleItemStatus() {
        // This does not select an item itself, so it gives null until getAccessibleItem, getSource
        // or getFulfillableItems has stored one.
        accessibleItemStatus = accessibleItem != null ? accessibleItem.getString("status") : null;
        return accessibleItemStatus;
    }

    public JsonObject getSource() {
        // An item is selected only if none is stored yet; "source" is read again on each call.
        if (accessibleItem == null) {
            accessibleItem = getAccessibleItem();
        }
        source = accessibleItem != null ? accessibleItem.getJsonObject("source") : null;
        return source;
    }

    public String getOwnerId() {
        return getSource() != null ? getSource().getString("owner_id") : null;
    }

    public String getLicenseId() {
        return getSource() != null ? getSource().getString("id") : null;
    }

    public long getCanAccessUntil() {
        // -1 means no source was found; otherwise this is the item's can_access_until value.
        return getSource() != null ? getSource().getLong("can_access_until") : -1L;
    }

    public JsonObject getFulfillableItems() {
        // Because the cache is filled only while it is null, a failed lookup is tried again on the
        // next call, but a found value is never refreshed.
        if (fulfillableItems == null) {
            accessibleItem = getAccessibleItem();
            fulfillableItems = accessibleItem != null ? accessibleItem.getJsonObject("fulfillable_items") : null;
        }
        return fulfillableItems;
    }

    public JsonObject getSecondaryAppProfiles() {
        JsonObject appProfileJson = getAppProfileJson();
        secondaryAppProfiles = appProfileJson != null && appProfileJson.has("secondaryAppProfiles") ?
                appProfileJson.getJsonObject("secondaryAppProfiles") : null;
        return secondaryAppProfiles;
    }

    public long getSubscriptionEndTimestamp() {
        // This is the same value as getCanAccessUntil, including -1 when there is no source.
        return getCanAccessUntil();
    }

    public String getFeatureSets() {
        // This returns null when there are no fulfillable items or the object has no keys.
        // Otherwise it returns the value of whichever key the iterator yields first, read as a
        // string.
        JsonObject fulfillableItems = getFulfillableItems();
        if(null != fulfillableItems) {
            Iterator<?> keysIterator = fulfillableItems.keys();
            if(keysIterator.hasNext()) {
                //only the first key is used
                String key = (String)keysIterator.next();
                return fulfillableItems.getString(key);
            }
        }
        return null;
    }

    //license type from the fulfillable items: standard, enterprise or neither
    public int getLicenseType() {
        // The standard keys are checked before the enterprise keys when deciding, so an item
        // holding both kinds gives 1. All keys are scanned without stopping, but only whether a
        // match was found matters.
        List<String> cstd_subscription_keys = AdobeFIConfig.INSTANCE.getAdobeCSTDSubscriptionKey();
        List<String> cent_subscription_keys = AdobeFIConfig.INSTANCE.getAdobeCENTSubscriptionKey();
        JsonObject fulfillableItems = getFulfillableItems();
        JsonObject s_adobe_cstd_subscription = null;
        JsonObject s_adobe_cent_subscription = null;
        for (String key : cstd_subscription_keys) {
            if (fulfillableItems.has(key))
                s_adobe_cstd_subscription = fulfillableItems.getJsonObject(key);
        }
        for (String key : cent_subscription_keys) {
            if (fulfillableItems.has(key))
                s_adobe_cent_subscription = fulfillableItems.getJsonObject(key);
        }
        if (s_adobe_cstd_subscription != null) {
            // The code is stored in licenseType as well as returned.
            licenseType = 1;  //standard
        } else if (s_adobe_cent_subscription != null) {
            licenseType = 2;  //enterprise
        } else {
            licenseType = 4;  //neither
        }
        return licenseType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getProfileStatus() {
        return profileStatus;
    }

    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    public String getAppLicenseMode() {
        return appLicenseMode;
    }

    public void setAppLicenseMode(String appLicenseMode) {
        this.appLicenseMode = appLicenseMode;
    }

    public String getAdditionalLegacyProfiles() {
        return additionalLegacyProfiles;
    }

    public void setAdditionalLegacyProfiles(String additionalLegacyProfiles) {
        this.additionalLegacyProfiles = additionalLegacyProfiles;
    }

    public String getAppProfile() {
        return appProfile;
    }

    public void setAppProfile(String appProfile) {
        // Clearing the cache makes the next read parse the new string.
        this.appProfile = appProfile;
        //reset associated Json object
        appProfileObject = null;
    }

    public String getLegacyProfile() {
        return legacyProfile;
    }

    public void setLegacyProfile(String legacyProfile) {
        // Unlike setAppProfile, this leaves legacyProfileObject as it was.
        this.legacyProfile = legacyProfile;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(String userProfile) {
        // This leaves userProfileObject as it was, so a parse made earlier stays in use.
        this.userProfile = userProfile;
    }

    public String getFrlProfile() {
        return frlProfile;
    }

    public void setFrlProfile(String frlProfile) {
        this.frlProfile = frlProfile;
    }

    public String getRelationshipProfile() {
        return relationshipProfile;
    }

    public void setRelationshipProfile(String relationshipProfile) {
        // This leaves relationshipProfileObject as it was, so the first element parsed earlier
        // stays in use.
        this.relationshipProfile = relationshipProfile;
    }

    public ControlProfile getControlProfile() {
        return controlProfile;
    }

    public void setControlProfile(ControlProfile controlProfile) {
        this.controlProfile = controlProfile;
    }

    public long getLicenseExpiryTimestamp() {
        // This reads from the first element of the relationship profile array.
        JsonObject relProfileJson = getRelProfileJson();
        return relProfileJson.getLong("licenseExpiryTimestamp");
    }

    public String getAppEntitlementStatus() {
        JsonObject relProfileJson = getRelProfileJson();
        return relProfileJson.getString("appEntitlementStatus");
    }

    public String getAccountIdent() {
        JsonObject userProfileJson = getUserProfileJson();
        // This returns an empty string when the user profile has no "userId".
        return userProfileJson.optString("userId", "");
    }

    public String getUserEmailId() {
        JsonObject userProfileJson = getUserProfileJson();
        // This returns an empty string when the user profile has no "email".
        return userProfileJson.optString("email", "");
    }

    private JsonObject getRelProfileJson() {
        if (relationshipProfileObject == null) {
            // The relationship profile is an array; only element 0 is cached and used by the
            // getters above.
            JsonArray relProfileJsons = new JsonArray(relationshipProfile);
            relationshipProfileObject = relProfileJsons.getJsonObject(0);
        }
        return relationshipProfileObject;
    }

    private JsonObject getAppProfileJson() {
        if (appProfileObject == null) {
            // This parses at most once per appProfile value, since setAppProfile clears the cache.
            appProfileObject = new JsonObject(appProfile);
        }
        return appProfileObject;
    }

    private JsonObject getUserProfileJson() {
        if (userProfileObject == null) {
            userProfileObject = new JsonObject(userProfile);
        }
        return userProfileObject;
    }

    private JsonObject getLegacyProfileJson() {
        if (legacyProfileObject == null) {
            legacyProfileObject = new JsonObject(legacyProfile);
        }
        return legacyProfileObject;
    }

}
