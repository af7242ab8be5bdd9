package coldfusion.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A datasource: its vendor, JDBC URL, connection arguments, user, and the statement categories it
 * allows (select, insert, update, delete, create, drop, alter, grant, revoke, storedproc). The
 * server's datasources come from lib/datasources.properties: for each NAME the keys
 * NAME.vendor, NAME.url, NAME.args, NAME.username, NAME.password and NAME.allowed (a comma list;
 * select, insert, update, delete and storedproc when not set).
 */
public class DataSourceDef {

    private static final Map<String, DataSourceDef> DEFINED = new ConcurrentHashMap<>();
    private static final String DEFAULT_ALLOWED = "select,insert,update,delete,storedproc";

    private final String name;
    private final String vendor;
    private final String url;
    private final String args;
    private final String username;
    private final String password;
    private final Set<String> allowed;

    public DataSourceDef(String name, String vendor, String url, String args, String username, String password, String allowed) {
        this.name = name;
        this.vendor = vendor;
        this.url = url;
        this.args = args;
        this.username = username;
        this.password = password;
        this.allowed = Arrays.stream(allowed.split(",")).map(s -> s.trim().toLowerCase(Locale.ROOT))
                .filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /** Reads the datasources of the settings file; none when it is missing. */
    public static void load(File settingsFile) throws IOException {
        DEFINED.clear();
        if (!settingsFile.isFile()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            p.load(in);
        }
        for (String key : p.stringPropertyNames()) {
            if (key.endsWith(".url")) {
                String ds = key.substring(0, key.length() - 4);
                DEFINED.put(ds.toLowerCase(Locale.ROOT), new DataSourceDef(ds, p.getProperty(ds + ".vendor", ""), p.getProperty(key),
                        p.getProperty(ds + ".args"), p.getProperty(ds + ".username"), p.getProperty(ds + ".password"),
                        p.getProperty(ds + ".allowed", DEFAULT_ALLOWED)));
            }
        }
    }

    /** The datasource of that name in any case, or null. */
    public static DataSourceDef get(String name) {
        return name == null ? null : DEFINED.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean isCategoryAllowed(String category) {
        return allowed.contains(category);
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getUrl() {
        return url;
    }

    public String getArgs() {
        return args;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
