package coldfusion.security;

import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The security service, with its settings from lib/security.properties of the server root
 * (adminSecurity=true|false, on when not set).
 */
public class SecurityServiceImpl extends ServiceBase implements SecurityService {

    private final Properties settings = new Properties();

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

    /** No administrator signs in outside a request, so with admin security on this always refuses. */
    public void authenticateAdmin() {
        if (isAdminSecurityEnabled()) {
            throw new SecurityException("An authenticated administrator is required.");
        }
    }
}
