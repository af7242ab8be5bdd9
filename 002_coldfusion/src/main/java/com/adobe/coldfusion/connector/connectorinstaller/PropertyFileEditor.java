package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The store of the connector configurations made on this server: wsconfig.properties in the
 * connector folder (CIUtil.getJRunDir()), with N.webserver, N.dir and N.vhost for configuration N.
 */
public class PropertyFileEditor {

    static final String FILE = "wsconfig.properties";

    private final Properties entries = new Properties();
    private final Iterator<Integer> numbers;

    public PropertyFileEditor() throws IOException {
        File file = new File(CIUtil.getJRunDir(), FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                entries.load(in);
            }
        }
        TreeSet<Integer> n = new TreeSet<>();
        for (String key : entries.stringPropertyNames()) {
            if (key.endsWith(".webserver")) {
                n.add(Integer.valueOf(key.substring(0, key.indexOf('.'))));
            }
        }
        numbers = n.iterator();
    }

    /** The next configuration whose web server folder still exists, or null at the end. */
    public WebServerInfo nextEntry() {
        while (numbers.hasNext()) {
            int n = numbers.next();
            try {
                WebServerInfo info = new WebServerInfo(entries.getProperty(n + ".webserver"), entries.getProperty(n + ".dir"));
                info.setApacheVirtualHost(entries.getProperty(n + ".vhost"));
                return info;
            } catch (ConnectorInstallerException e) {
                CIUtil.logDebug("Skipping connector configuration " + n + ": " + e.getMessage());
            }
        }
        return null;
    }
}
