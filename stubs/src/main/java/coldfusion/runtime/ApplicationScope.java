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
    private String applicationPath;

    /** True only for the request that created the application. */
    public boolean isNew() {
        return isNew;
    }

    void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public void setApplicationPath(String path) {
        applicationPath = path;
    }

    public Map getApplicationSettingsMap() {
        return settings;
    }

    /** loginstorage=session keeps login credentials in the session instead of the cookie. */
    public boolean getStoreloginCredentialInSession() {
        return "session".equalsIgnoreCase(String.valueOf(settings.get("loginstorage")));
    }
}
