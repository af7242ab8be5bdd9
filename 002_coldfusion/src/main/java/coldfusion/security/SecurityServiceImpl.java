package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The security service, with its settings from lib/security.properties of the server root:
 * adminSecurity=true|false (on when not set), rootAdminUserId=..., adminUserIdRequired=true|false
 * (true when not set), user.NAME.roles=role,role for each authorized user or group, saml.KEY=...
 * for the administrator's SAML configuration, and passkey.challengeStore / passkey.challengeTtl.
 */
public class SecurityServiceImpl extends ServiceBase implements SecurityService {

    private final Properties settings = new Properties();
    private final Set<String> loggedOut = ConcurrentHashMap.newKeySet();

    public SecurityServiceImpl(File settingsFile) throws IOException {
        if (settingsFile.isFile()) {
            try (InputStream in = new FileInputStream(settingsFile)) {
                settings.load(in);
            }
        }
    }

    public boolean isAdminSecurityEnabled() {
        return Boolean.parseBoolean(settings.getProperty("adminSecurity", "true"));
    }

    /**
     * The server's own calls outside any request pass; inside a request, admin security must be off
     * or the request's login table must have administrator provenance.
     */
    public void authenticateAdmin() {
        FusionContext context = FusionContext.getCurrent();
        if (context != null && isAdminSecurityEnabled() && (context.getSecureTable() == null
                || context.getSecureTable().getProvenance() != SecurityTable.Provenance.ADMIN)) {
            throw new SecurityException("An authenticated administrator is required.");
        }
    }

    public String getRootAdminUserId() {
        return settings.getProperty("rootAdminUserId");
    }

    public boolean isAdminUserIdRequired() {
        return Boolean.parseBoolean(settings.getProperty("adminUserIdRequired", "true"));
    }

    public boolean isAuthorizedUser(String userId) {
        return rolesProperty(userId) != null;
    }

    public List<?> getRoles(String userId) {
        String roles = rolesProperty(userId);
        if (roles == null) {
            throw new SecurityManager.AuthorizedUserNotFound();
        }
        return Arrays.stream(roles.split(",")).map(String::trim).filter(r -> !r.isEmpty()).toList();
    }

    private String rolesProperty(String userId) {
        if (userId == null) {
            return null;
        }
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("user.") && name.endsWith(".roles")
                    && name.substring(5, name.length() - 6).equalsIgnoreCase(userId)) {
                return settings.getProperty(name);
            }
        }
        return null;
    }

    /** No administrator API caller signs in to this server. */
    public SecurityTable getSecurityState() {
        return null;
    }

    /** The user and application token of the login pooled under key, or null when none is pooled. */
    private static String login(String key) {
        SecurityTable table = SecurityScopeTracker.getInstance().getSecurityTable(key);
        return table == null ? null : table.getUserName() + "/" + table.getAppToken();
    }

    public String verifyAuth(String key) {
        return key == null || loggedOut.contains(key) ? null : key;
    }

    public void removeAuthenticated() {
    }

    /** "others" (any case) ends the other logins of this key's user in its application, those pooled at that moment. */
    public void processLogoutAuth(String key, String session) {
        String login = login(key);
        if (!"others".equalsIgnoreCase(session)) {
            loggedOut.add(key);
        } else if (login != null) {
            for (String other : Collections.list(SecurityScopeTracker.getInstance().getSecurityKeys())) {
                if (!other.equals(key) && login.equals(login(other))) {
                    loggedOut.add(other);
                }
            }
        }
    }

    public Map<?, ?> getAdminSamlConfig() {
        Map<String, String> config = new HashMap<>();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("saml.")) {
                config.put(name.substring(5), settings.getProperty(name));
            }
        }
        return config.isEmpty() ? null : config;
    }

    public Map getPasskeyConfig() {
        Map<String, Object> config = new HashMap<>();
        if (settings.getProperty("passkey.challengeStore") != null) {
            config.put("challengeStore", settings.getProperty("passkey.challengeStore"));
        }
        if (settings.getProperty("passkey.challengeTtl") != null) {
            config.put("challengeTtl", Integer.valueOf(settings.getProperty("passkey.challengeTtl").trim()));
        }
        return config;
    }
}
