package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the request engine's application scope: the application's settings (as
 * cfapplication or Application.cfc gives them) and its values.
 */
public class ApplicationScope extends Scope {

    private final Map<String, Object> settings = new HashMap<>();
    private boolean isNew = true;

    /** True only for the request that created the application. */
    public boolean isNew() {
        return isNew;
    }

    void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /** The path of the page that created the application; nothing in this server reads it. */
    public void setApplicationPath(String path) {
    }

    public Map getApplicationSettingsMap() {
        return settings;
    }

    /** loginstorage=session keeps login credentials in the session instead of the cookie. */
    public boolean getStoreloginCredentialInSession() {
        return "session".equalsIgnoreCase(String.valueOf(settings.get("loginstorage")));
    }
}
