package coldfusion.server.felix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FelixUtil {

    /**
     * The proxy of the update settings, read from lib/updates.properties under the server root:
     * hostname, port (an Integer), username and password, each only when set. No file, no proxy.
     */
    public static Map getUpdatesSettings(String rootDir) {
        Map<String, Object> settings = new HashMap<>();
        File file = new File(rootDir, "lib" + File.separator + "updates.properties");
        if (!file.isFile()) {
            return settings;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            return settings;
        }
        for (String key : props.stringPropertyNames()) {
            settings.put(key, "port".equals(key) ? Integer.valueOf(props.getProperty(key).trim()) : props.getProperty(key));
        }
        return settings;
    }
}
