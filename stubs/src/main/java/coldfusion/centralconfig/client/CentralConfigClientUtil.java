package coldfusion.centralconfig.client;

import java.io.File;
import java.util.Properties;

/**
 * Stand-in for the client of the central configuration server, which shares settings files between
 * servers and which this project does not have: pull finds no file and push stores nothing.
 */
public final class CentralConfigClientUtil {

    private CentralConfigClientUtil() {
    }

    /** The central copy of the named settings file, or null when there is none. */
    public static File pullFromCCSFile(String fileName) {
        return null;
    }

    /** Shares the settings of the named file; without a central server nothing is stored. */
    public static void pushToCCS(String fileName, Properties settings) {
    }
}
