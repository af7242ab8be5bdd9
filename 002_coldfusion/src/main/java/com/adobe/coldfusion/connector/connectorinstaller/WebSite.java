package com.adobe.coldfusion.connector.connectorinstaller;

/** A web site of the web server: its name, the configuration file and line that define it, and whether it stands for all sites. */
public class WebSite {

    private final String siteName;
    private final String confLocation;
    private final int line;
    private final boolean global;

    public WebSite(String siteName, String confLocation, int line, boolean global) {
        this.siteName = siteName;
        this.confLocation = confLocation;
        this.line = line;
        this.global = global;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getConfLocation() {
        return confLocation;
    }

    public int getLine() {
        return line;
    }

    public boolean isGlobalSite() {
        return global;
    }
}
