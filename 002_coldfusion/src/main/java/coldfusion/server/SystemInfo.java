/*
 * Tells whether the server runs on Solaris or AIX by matching prefixes of the os.name system
 * property.
 */
package coldfusion.server;

import java.util.Locale;

/** Facts of the machine the server runs on. */
public final class SystemInfo {

    /**
     * Read once at class load and lowercased with Locale.ROOT. An unset property gives an empty
     * string, so each check returns false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private SystemInfo() {
    }

    public static boolean isSolaris() {
        return OS.startsWith("sunos") || OS.startsWith("solaris");
    }

    public static boolean isAIX() {
        return OS.startsWith("aix");
    }
}
