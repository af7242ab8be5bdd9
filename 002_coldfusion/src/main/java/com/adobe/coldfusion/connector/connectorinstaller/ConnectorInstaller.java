package com.adobe.coldfusion.connector.connectorinstaller;

import java.util.Locale;

/** Facts of the machine the connector tool runs on. */
public final class ConnectorInstaller {

    public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    private ConnectorInstaller() {
    }
}
