package coldfusion.sql;

/**
 * The server's datasources. The OEM id is the one the bundled drivers were registered with.
 */
public class CFDataSource {

    /** Nothing in this server reads the id. */
    public static void setOEMID(String id) {
    }
}
