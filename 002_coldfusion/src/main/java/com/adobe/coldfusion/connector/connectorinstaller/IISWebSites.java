package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

/** The IIS sites of this machine; IIS runs on Windows only, so elsewhere there is none. */
public class IISWebSites {

    public static String getSiteName(String site) throws ConnectorInstallerException {
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "CI.WebServerNotInstalled"));
    }

    public static String getSiteMetabaseKey(String site) throws ConnectorInstallerException {
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "CI.WebServerNotInstalled"));
    }
}
