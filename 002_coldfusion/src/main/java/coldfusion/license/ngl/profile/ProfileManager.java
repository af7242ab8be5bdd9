/*
 * Defines how the profile object is obtained: from a cache, freshly fetched with optional forced
 * refresh, or reset. A shared default turns a profile JSON string into an ASNP object with
 * Jackson.
 */
package coldfusion.license.ngl.profile;

import coldfusion.license.ngl.profile.impl.ASNP;
import coldfusion.license.ngl.util.NGLLogUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

public interface ProfileManager {

    String RESPONSE = "response";

    ASNP getAndValidateCachedProfile();
    ASNP getAndValidateLatestProfile() throws Exception;
    ASNP getAndValidateLatestProfile(boolean forceRefresh) throws Exception;
    void resetASNP();
    ASNP getASNP();
    String getAsnpKey();

    /**
     * Returns null in two cases: when the input is null (a debug entry is logged) and when Jackson
     * parsing fails (the exception is logged, not rethrown). Callers must handle null.
     */
    default ASNP getASNPObjectFromJSON(String asnpJSON) {
        ASNP asnp = null;
        if (null == asnpJSON) {
            NGLLogUtil.logDebug("NGL.asnp.notfound");
        } else {
            ObjectMapper asnpMapper = new ObjectMapper();
            try {
                asnp = asnpMapper.readValue(asnpJSON, ASNP.class);
            } catch(Exception e) {
                NGLLogUtil.logError(e);
            }
        }
        return asnp;
    }
}
