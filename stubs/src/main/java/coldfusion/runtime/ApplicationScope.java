package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the request engine's application scope: the application's settings (as
 * cfapplication or Application.cfc gives them) and its values.
 */
public class ApplicationScope extends Scope {

    private final Map<String, Object> settings = new HashMap<>();

    public Map getApplicationSettingsMap() {
        return settings;
    }

    /** loginStorage=session keeps login credentials in the session instead of the cookie. */
    public boolean getStoreloginCredentialInSession() {
        return "session".equalsIgnoreCase(String.valueOf(settings.get("LOGINSTORAGE")));
    }
}
