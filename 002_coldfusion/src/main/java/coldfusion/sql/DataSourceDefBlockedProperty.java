/*
 * Rejects MySQL or MariaDB JDBC connection strings that name any of three blocked connection
 * properties. A property is let through if it is listed in a comma-separated system property read
 * at class load. containsBlockedProperties joins the URL and extra arguments and parses the query
 * part into a name/value map. It throws UnsupportedOperationException on the first blocked name.
 * Strings that pass are remembered, so a later check of the same string returns at once.
 */
package coldfusion.sql;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataSourceDefBlockedProperty {

    /**
     * Holds lowercased names; lookups lowercase the key before comparing, so the system property
     * is case-insensitive.
     */
    private static Set<String> ALLOWED_PROPERTIES = new HashSet<>();
    public static final String MYSQL = "mysql";
    public static final String MARIADB = "mariadb";

    private static Map<String, Set<String>> BLOCK_MAP = new HashMap<>();

    /**
     * Synchronized so concurrent callers can look up and add; the code here only adds, one entry
     * per distinct accepted string.
     */
    private static Set<String> VALID_URL = Collections.synchronizedSet(new HashSet<>());

    private static final String ALLOW_LOAD_LOCAL_IN_FILE = "allowLoadLocalInfile";
    private static final String ALLOW_URL_IN_LOCAL_IN_FILE = "allowUrlInLocalInfile";
    private static final String AUTO_DESERIALIZE = "autoDeserialize";

    static{
        Set<String> mysqlBlockedProperties = new HashSet<>();
        addToSet(mysqlBlockedProperties, ALLOW_LOAD_LOCAL_IN_FILE);
        addToSet(mysqlBlockedProperties, ALLOW_URL_IN_LOCAL_IN_FILE);
        addToSet(mysqlBlockedProperties, AUTO_DESERIALIZE);
        BLOCK_MAP.put(MYSQL, mysqlBlockedProperties);
        // MariaDB shares the same set instance as MySQL.
        BLOCK_MAP.put(MARIADB, mysqlBlockedProperties);

        String allowedProperties = System.getProperty("coldfusion.datasource.allowed.properties", "");
        if(allowedProperties != null){
            // Spaces around commas are dropped, so "autoDeserialize , AllowLoadLocalInfile" yields
            // "autodeserialize" and "allowloadlocalinfile".
            String[] props = allowedProperties.split("\\s*,\\s*");
            for (String prop : props) {
                ALLOWED_PROPERTIES.add(prop.toLowerCase());
            }
        }

    }

    private static void addToSet(Set<String> set, String s){
        if(s != null && s.trim().length() > 0) {
            set.add(s.trim().toLowerCase());
        }
    }

    public static void containsBlockedProperties(String vendor, String jdbcUrl, String args) {
        // The cache key is the plain concatenation, so the same URL with different args is checked
        // again.
        String completeUrl = args != null ? jdbcUrl + args : jdbcUrl;
        if(VALID_URL.contains(completeUrl)){
           return;
        }

        // Vendor must be non-null and matches case-insensitively; other vendors skip the scan and
        // are cached as accepted.
        if(BLOCK_MAP.containsKey(vendor.toLowerCase())){
            Set<String> blockedProperties = BLOCK_MAP.get(vendor.toLowerCase());
            Map<String, String> propertyMap = createPropertyMap(jdbcUrl, args);
            Iterator<String> iterator = propertyMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();

                // Keys are lowercased, so "AutoDeserialize=true" is caught as well.
                if (blockedProperties.contains(key.toLowerCase())) {
                    if(!ALLOWED_PROPERTIES.contains(key.toLowerCase())){
                        CFLogs.SERVER_LOG.debug(key + " is a blocked connection property");
                        throw new UnsupportedOperationException(RB.getString(DataSourceDefBlockedProperty.class, "Blocked.Db.Connection.String", key,  "-Dcoldfusion.datasource.allowed.properties"));
                    }
                }
            }
        }

        VALID_URL.add(completeUrl);

    }

    private static Map<String, String> createPropertyMap(String jdbcUrl, String args){
        String [] urlParts = jdbcUrl.split("\\?");
        String queryParams = "";
        if(urlParts.length >= 2){
            queryParams = String.join("?", Arrays.copyOfRange(urlParts, 1, urlParts.length));
        } else if(urlParts.length == 1 && args != null){
            queryParams = args;
        }

        Map<String, String> propertyMap = extractPropertyMap(queryParams);
        return propertyMap;
    }

    private static Map<String, String> extractPropertyMap(String input) {
        Map<String, String> propertyMap = new HashMap<>();
        if (input != null && input.trim().length() > 0) {
            // Pairs split on '&' or ';'. A limit of 2 keeps '=' inside values, names are trimmed,
            // and a bare name maps to "". Duplicate names keep the last value.
            final String[] propertyPairs = input.split("[&;]");
            for (String pair : propertyPairs) {
                String[] keyValue = pair.split("=", 2);
                String propName = keyValue[0].trim();
                String propValue = keyValue.length > 1
                        ? keyValue[1].trim()
                        : "";
                propertyMap.put(propName, propValue);
            }
        }
        return propertyMap;
}

}
