package coldfusion;

/** The server's version. */
public final class Version {

    private static final String MAJOR = "15";
    private static final String[] PARTS = {MAJOR, "0", "0"};

    private Version() {
    }

    public static String getMajor() {
        return MAJOR;
    }

    /** The version of the server installed at the given path, comma-separated (15,0,0). */
    public static String getVersionString(String installPath) {
        return String.join(",", PARTS);
    }

    public static String getVersionStringWithDotSeparator() {
        return String.join(".", PARTS);
    }
}
