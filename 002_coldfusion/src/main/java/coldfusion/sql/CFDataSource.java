package coldfusion.sql;

/**
 * The server's datasources. The OEM id is the one the bundled drivers were registered with.
 */
public class CFDataSource {

    private static String oemId;

    public static void setOEMID(String id) {
        oemId = id;
    }
}
