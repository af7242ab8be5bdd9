/*
 * Reads and writes the server's deployment type as one properties entry holding the enum
 * constant's name, which getServerDeploymentType turns back with valueOf. Reads look in
 * CFService.getLibPath(), while writes go to whichever lib directory the caller passes.
 */
package coldfusion.license;

import coldfusion.server.CFService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * What the server is deployed for, kept as deploymentType in lib/deployment.properties of the
 * server root; Production when none is kept.
 */
public class LicenseDeploymentType {

    public enum DeploymentType {
        DEVELOPMENT("Development"), TESTING("Testing"), STAGING("Staging"), PRODUCTION("Production"),
        DISASTER_RECOVERY("Disaster Recovery");

        private final String displayName;

        DeploymentType(String displayName) {
            this.displayName = displayName;
        }

        /**
         * toString gives the display name, so DISASTER_RECOVERY shows as "Disaster Recovery"; the
         * file keeps name() instead, because valueOf accepts only the constant name.
         */
        @Override
        public String toString() {
            return displayName;
        }
    }

    private static final String FILE = "deployment.properties";
    private static final String KEY = "deploymentType";

    public static DeploymentType getServerDeploymentType() {
        File file = new File(CFService.getLibPath(), FILE);
        Properties props = new Properties();
        // A missing file leaves props empty, and an unreadable one returns at once, so both give
        // Production.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                return DeploymentType.PRODUCTION;
            }
        }
        // The match is exact and case-sensitive: a stored value that is not a constant name, such
        // as the display name "Disaster Recovery", makes valueOf throw IllegalArgumentException.
        return DeploymentType.valueOf(props.getProperty(KEY, DeploymentType.PRODUCTION.name()));
    }

    public static void setDeploymentType(String cfLib, DeploymentType type) {
        Properties props = new Properties();
        props.setProperty(KEY, type.name());
        // Writing replaces the whole file with this one entry, so any other keys in it are
        // dropped.
        try (OutputStream out = new FileOutputStream(new File(cfLib, FILE))) {
            props.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("The deployment type cannot be written to " + cfLib, e);
        }
    }
}
