package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the IIS sites of this machine: IIS runs on Windows only, so there is none. */
public class IISWebSites {

    public IISWebSites(boolean configurableOnly) throws ConnectorInstallerException {
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "CI.WebServerNotInstalled"));
    }

    public List<WebSite> getConfigurable() {
        return new ArrayList<>();
    }

    public List<WebSite> getAllSites() {
        return new ArrayList<>();
    }

    /** The major version of the installed IIS; 0 for none. */
    public static int getIISMajorVer() {
        return 0;
    }

    public static String getSiteName(String site) throws ConnectorInstallerException {
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "CI.WebServerNotInstalled"));
    }

    public static String getSiteMetabaseKey(String site) throws ConnectorInstallerException {
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class, "CI.WebServerNotInstalled"));
    }
}
