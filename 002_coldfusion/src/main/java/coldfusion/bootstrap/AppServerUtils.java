package coldfusion.bootstrap;

public final class AppServerUtils {

    private AppServerUtils() {
    }

    /** The server runs in its own container, not inside another vendor's application server. */
    public static String getAppServerTypeName() {
        return "standalone";
    }
}
