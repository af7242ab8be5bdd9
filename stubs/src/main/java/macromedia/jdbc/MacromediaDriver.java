package macromedia.jdbc;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the proprietary bundled JDBC driver family, which this project does not have: it
 * only keeps the OEM id each driver family was registered with.
 */
public class MacromediaDriver {

    private static final Map<String, String> oemIds = new HashMap<>();

    public static void setSybaseID(String id) { oemIds.put("sybase", id); }
    public static void setOracleID(String id) { oemIds.put("oracle", id); }
    public static void setInformixID(String id) { oemIds.put("informix", id); }
    public static void setDB2ID(String id) { oemIds.put("db2", id); }
    public static void setSQLServerID(String id) { oemIds.put("sqlserver", id); }
    public static void setSequeLinkID(String id) { oemIds.put("sequelink", id); }
    public static void setMySQLID(String id) { oemIds.put("mysql", id); }
}
