/*
 * Supplies macOS paths as an enum singleton, rooted in the user's Library/Application Support
 * folder. The common-files directory is the same folder as the program-data directory.
 */
package coldfusion.license.ngl.os.impl;

import coldfusion.license.ngl.os.OSManager;

import java.io.File;

public enum MacOSManager implements OSManager {
    INSTANCE;
    
    private static String SYSTEM_DATA_PATH;

    static {
        // This is read from HOME once at class initialisation, so later changes to the variable
        // are not seen. The value ends with a separator, so callers append a name directly.
        SYSTEM_DATA_PATH = System.getenv("HOME") + File.separator + "Library"
                + File.separator + "Application Support" + File.separator;
    }

    public static OSManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String getAdobeProgramDataDirectory() {
        // For example, HOME /Users/u gives /Users/u/Library/Application Support/ followed by the
        // directory-name constant.
        String adobeProgramDataPath = SYSTEM_DATA_PATH + OSManager.ADOBE_PROGRAM_DATA_DIRECTORY_NAME;
        return adobeProgramDataPath;
    }

    @Override
    public String getAdobeCommonFilesDirectory() {
        return getAdobeProgramDataDirectory();
    }

    @Override
    public String getOS() {
        return "MAC";
    }
}
