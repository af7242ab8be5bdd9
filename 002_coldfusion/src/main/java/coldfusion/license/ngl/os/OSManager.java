/*
 * Finds where license data lives on the host and describes the host operating system. Each
 * platform implementation supplies the program-data directory, the common-files directory and an
 * OS label. The default methods build the internal data directory from CFService._rootdir, put the
 * certificates directory inside it, and report the OS name, version and a hashed user name from
 * system properties. The interface holds no state of its own.
 */
package coldfusion.license.ngl.os;

import coldfusion.license.ngl.security.EncoderDecoder;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.CFService;

import java.io.File;
import java.nio.file.Paths;

public interface OSManager {

    static final String ADOBE_PROGRAM_DATA_DIRECTORY_NAME = "Adobe";
    static final String ADOBE_COLDFUSION_PROGRAM_DATA_DIRECTORY_NAME = "ColdFusion";
    static final String ADOBE_PROGRAM_DATA_CERTIFICATES_DIRECTORY_NAME = "Certificates";
    static final String COLDFUSION_INTERNAL_NGL_DATA_DIRECTORY_NAME = ".nglfiles";

    /**
     * Implementations may throw when the location cannot be resolved; the Windows one does this
     * when the ProgramData variable is unset.
     */
    String getAdobeProgramDataDirectory() throws ErrorRetrievingProgramDataDirectoy;
    /**
     * The result does not come from getAdobeProgramDataDirectory. For example, root /opt/cf/app
     * gives /opt/cf/app/.nglfiles, or, when standalone, /opt/cf/app/../.nglfiles, which normalize
     * turns into /opt/cf/.nglfiles.
     */
    default String getAdobeColdfusionProgramDataDirectory()
    {
        String internalPath = CFService._rootdir + File.separator + COLDFUSION_INTERNAL_NGL_DATA_DIRECTORY_NAME;
        if(CFService._isStandalone)
        {
            // standalone: the data directory sits in the parent of the root directory
            internalPath = CFService._rootdir 
                + File.separator + ".."
                + File.separator +COLDFUSION_INTERNAL_NGL_DATA_DIRECTORY_NAME;
        }
        String adobeProgramDataDirectory = internalPath;
        return Paths.get(adobeProgramDataDirectory).normalize().toString();
    }
    String getAdobeCommonFilesDirectory();
    String getOS();

    default String getOSVersion()
    {
    	return System.getProperty("os.version");
    }
    
    default String getOSUserID()
    {
        String username = System.getProperty("user.name");
        // Only the SHA-256 hash of user.name is returned, never the raw name.
        String hashedUsername = EncoderDecoder.computeSHA256Hash(username);
        return hashedUsername;
    }
    class ErrorRetrievingProgramDataDirectoy extends ApplicationException{
    }

    default boolean getEnableVdiMarkerExists() {
        return false;
    }
    
    default String getAdobeCommonFilesCertificatesDirectory()
    {
        // The certificates directory sits inside the internal data directory, so the
        // /opt/cf/.nglfiles example gives /opt/cf/.nglfiles/Certificates.
        StringBuilder certificatesPath = new StringBuilder(getAdobeColdfusionProgramDataDirectory());
        certificatesPath.append(File.separator)
                        .append(ADOBE_PROGRAM_DATA_CERTIFICATES_DIRECTORY_NAME);
        return certificatesPath.toString();
    }
    
    /**
     * Example: os.name Linux and os.arch amd64 give "Linux (amd64)". An empty name gives "(amd64)"
     * with no leading space, and both empty give an empty string.
     */
    public default String getOSName(){
        String osName = System.getProperty("os.name", "");
        String osArch = System.getProperty("os.arch", "");
        StringBuilder osInfoBuilder = new StringBuilder();
        if (!osName.isEmpty()) {
            osInfoBuilder.append(osName);
        }
        if (!osArch.isEmpty()) {
            if (osInfoBuilder.length() > 0) {
                osInfoBuilder.append(" ");
            }
            osInfoBuilder.append("(").append(osArch).append(")");
        }
        return osInfoBuilder.toString();
    }

}
