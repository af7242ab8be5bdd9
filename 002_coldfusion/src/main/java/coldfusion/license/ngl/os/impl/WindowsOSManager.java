/*
 * Resolves Windows directories from environment variables and labels the OS by architecture. The
 * program-data directory comes from ProgramData, and an exception is thrown when that variable is
 * missing. The common-files lookup builds candidate paths from ProgramFiles and then
 * ProgramFiles(x86) and returns the first one that exists as a directory.
 */
package coldfusion.license.ngl.os.impl;

import coldfusion.license.ngl.os.OSManager;
import coldfusion.log.CFLogs;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public enum WindowsOSManager implements OSManager {
    INSTANCE;

    /**
     * These are the names of the environment variables that are read, not paths.
     */
    public static String PROGRAM_DATA = "ProgramData";
    public static String PROGRAM_FILES = "ProgramFiles";
    public static String PROGRAM_FILES_86 = "ProgramFiles(x86)";

    public static WindowsOSManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String getAdobeProgramDataDirectory() {
        String programDataPath = System.getenv(PROGRAM_DATA);
        if (programDataPath != null) {
            Path adobeProgramDataPath = Paths.get(programDataPath, ADOBE_PROGRAM_DATA_DIRECTORY_NAME);
            return adobeProgramDataPath.toString();
        } else {
            CFLogs.APPLICATION_LOG.debug("ProgramData variable is Null");
            // Callers get an exception here instead of a null path.
            throw new ErrorRetrievingProgramDataDirectoy();
        }
    }

    @Override
    public String getAdobeCommonFilesDirectory() {
        // Candidates are checked in the order they were added, so the ProgramFiles entry wins over
        // the ProgramFiles(x86) entry when both exist. The method returns null when neither is an
        // existing directory.
        List<String> possiblePaths = new ArrayList<>();
        findCommonFilesAdobeOnWindows(possiblePaths, System.getenv(PROGRAM_FILES));
        findCommonFilesAdobeOnWindows(possiblePaths, System.getenv(PROGRAM_FILES_86));
        for(String path : possiblePaths) {
            if(new File(path).exists() && new File(path).isDirectory()) {
                return path;
            }
        }
        return null;
    }

    /**
     * A null variable adds no candidate. For example, "C:\Program Files" adds "C:\Program
     * Files\Common Files\Adobe".
     */
    public static void findCommonFilesAdobeOnWindows(List<String> paths, String programFilesPath) {
        if(programFilesPath != null){
            paths.add(programFilesPath + File.separator + "Common Files" + File.separator + "Adobe");
        }
    }

    @Override
    public String getOS() {
        String osName = "WINDOWS";
        String osArch = System.getProperty("os.arch");
        // The label comes from a substring test: "amd64" gives WINDOWS_64, while "x86" has no "64"
        // and gives WINDOWS_32.
        if (osArch.contains("64")) {
            osName = osName + "_64";
        } else {
            osName = osName + "_32";
        }
        return osName;
    }
}
