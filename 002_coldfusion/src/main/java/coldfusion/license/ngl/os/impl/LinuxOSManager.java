/*
 * Supplies Linux paths as an enum singleton. Both the program-data directory and the common-files
 * directory resolve to the same folder under /etc, and the OS label is fixed.
 */
package coldfusion.license.ngl.os.impl;

import coldfusion.license.ngl.os.OSManager;

import java.io.File;

public enum LinuxOSManager implements OSManager {
    INSTANCE;
    
    private static String SYSTEM_DATA_PATH;
    
    static {
        // This is set once during class initialisation; on Linux it gives "/etc".
        SYSTEM_DATA_PATH = File.separator + "etc";
    }

    public static OSManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String getAdobeProgramDataDirectory() {
        // With the "/etc" root this builds /etc plus a separator plus the directory-name constant,
        // so the result has no trailing separator.
        StringBuilder adobeProgramDataPath = new StringBuilder();
        adobeProgramDataPath.append(SYSTEM_DATA_PATH);
        adobeProgramDataPath.append(File.separator);
        adobeProgramDataPath.append(OSManager.ADOBE_PROGRAM_DATA_DIRECTORY_NAME);
        return adobeProgramDataPath.toString();
    }

    @Override
    public String getAdobeCommonFilesDirectory() {
        return getAdobeProgramDataDirectory();
    }

    @Override
    public String getOS() {
        return "LINUX";
    }
}
