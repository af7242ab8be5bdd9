package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The store of the connector configurations made on this server: wsconfig.properties in the
 * connector folder (CIUtil.getJRunDir()), with N.webserver, N.dir, N.vhost, N.host, N.instance and
 * N.cluster for configuration N, whose files lie in the folder N beside it.
 */
public class PropertyFileEditor {

    static final String FILE = "wsconfig.properties";

    private final Properties entries = new Properties();
    private final TreeSet<Integer> all = new TreeSet<>();
    private final Iterator<Integer> numbers;

    public PropertyFileEditor() throws IOException {
        File file = new File(CIUtil.getJRunDir(), FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                entries.load(in);
            }
        }
        for (String key : entries.stringPropertyNames()) {
            if (key.endsWith(".webserver")) {
                all.add(Integer.valueOf(key.substring(0, key.indexOf('.'))));
            }
        }
        numbers = new TreeSet<>(all).iterator();
    }

    /** The next configuration whose web server folder still exists, or null at the end. */
    public WebServerInfo nextEntry() {
        while (numbers.hasNext()) {
            int n = numbers.next();
            try {
                WebServerInfo info = new WebServerInfo(entries.getProperty(n + ".webserver"), entries.getProperty(n + ".dir"));
                info.setApacheVirtualHost(entries.getProperty(n + ".vhost"));
                info.setHostname(entries.getProperty(n + ".host"));
                info.setInstancename(entries.getProperty(n + ".instance", ""));
                info.setClustername(entries.getProperty(n + ".cluster", ""));
                return info;
            } catch (ConnectorInstallerException e) {
                CIUtil.logDebug("Skipping connector configuration " + n + ": " + e.getMessage());
            }
        }
        return null;
    }

    /** The number of the next configuration. */
    public int nextNumber() {
        return all.isEmpty() ? 1 : all.last() + 1;
    }

    /** Stores configuration n. */
    public void addEntry(int n, WebServerInfo info) throws IOException {
        entries.setProperty(n + ".webserver", info.getWebServer());
        entries.setProperty(n + ".dir", info.getWebServerDir());
        entries.setProperty(n + ".vhost", info.getApacheVirtualHost());
        entries.setProperty(n + ".host", info.getHostName());
        entries.setProperty(n + ".instance", info.getInstancename());
        entries.setProperty(n + ".cluster", info.getClustername());
        all.add(n);
        try (OutputStream out = new FileOutputStream(new File(CIUtil.getJRunDir(), FILE))) {
            entries.store(out, null);
        }
    }
}
