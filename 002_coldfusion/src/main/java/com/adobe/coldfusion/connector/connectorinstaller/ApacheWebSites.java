/*
 * Discovers the virtual hosts of an Apache server and checks which of them already include
 * connector configuration. populateWebSites runs the server binary with -t -D DUMP_VHOSTS and
 * turns each matching output line into a WebSite stored by name in the static allSites map. It
 * also adds two extra entries, "All" and "All-Individually", both pointing at the main conf file.
 * It then scans every conf file referenced by those entries for mod_jk includes. All state is
 * static and shared, so populateWebSites must run before getWebSites, getWebSite or
 * getNoOfConfiguredSites return current data.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApacheWebSites {
    /**
     * Keyed by site name; a later vhost with the same name replaces the earlier entry.
     */
    private static Map allSites = new HashMap();
    /**
     * Maps virtual host to web server directory; filled only by setConfiguredWebSites,
     * independently of allSites.
     */
    private static Map configuredSites = new HashMap();
    /**
     * Count of mod_jk_vhost.conf include tokens whose root matches the expected directory, summed
     * across all scanned conf files.
     */
    private static int noOfConfiguredSites;

    public static Map getAllSites() {
        return allSites;
    }

    /**
     * Prefers httpd.conf in the given directory and falls back to apache2.conf without checking
     * that the fallback exists.
     */
    public static File getConfFile(String apacheConfFile) {
        File confFile = new File(apacheConfFile + "/httpd.conf");
        if (!confFile.exists()) {
            confFile = new File(apacheConfFile + "/apache2.conf");
        }
        return confFile;
    }

    /**
     * Walks the stored entries via nextEntry until it returns null and keeps only those whose
     * server is "apache"; a later entry for the same virtual host overwrites the earlier one.
     */
    public static void setConfiguredWebSites(WebServerInfo wsInfo) {
        PropertyFileEditor propEditor = null;
        try {
            propEditor = new PropertyFileEditor();
        } catch (Exception e) {
            // Returning before clear() leaves the map from any previous call intact.
            return;
        }
        configuredSites.clear();
        WebServerInfo curWsInfo;
        while((curWsInfo = propEditor.nextEntry()) != null ) {
            if(curWsInfo.getWebServer().equalsIgnoreCase("apache"))
                configuredSites.put(curWsInfo.getApacheVirtualHost(), curWsInfo.getWebServerDir());
        }
    }

    public static Map getConfiguredSites() {
        return configuredSites;
    }

    private static boolean isRhelOrCentOS(Runtime r) {
        if (ApacheConfEditor.IS_MAC || ConnectorInstaller.isWindows) {
            return false;
        
        }
        String[] release = {"bash", "-c", "cat /etc/*-release"};
        try {
            Process p = r.exec(release);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = null;
            do {
                str = reader.readLine();
                if (str == null)
                    break;
                str = str.trim();
                if (str.contains("rhel") || str.contains("CentOS"))
                    return true;
            } while (str != null);
        } catch (Exception e) {
            CIUtil.logDebug("Error while accessing the /etc/*-release file");
            CIUtil.logDebug(e.getMessage());
            return false;
        }
        return false;
    }

    public static void populateWebSites(String apacheBinFile, String apacheConfFile) throws ConnectorInstallerException {
        if (apacheBinFile == null || apacheBinFile.isEmpty())
            apacheBinFile = ApacheInstaller.getApacheBinPath(apacheConfFile);
        // An empty path from getApacheBinPath ends the call before the reset, so earlier sites and
        // counts stay as they were.
        if ("".equals(apacheBinFile))
            return;
        allSites.clear();
        noOfConfiguredSites = 0;
        final Set<String> confFiles = new HashSet<String>();
        final File confFile = getConfFile(apacheConfFile);
        WebSite globalWS = new WebSite("All", confFile.getAbsolutePath(), 0, true);
        allSites.put(globalWS.getSiteName(), globalWS);
        confFiles.add(globalWS.getConfLocation());
        WebSite allIndividuallyWS = new WebSite("All-Individually", confFile.getAbsolutePath(), 0, false);
        allSites.put(allIndividuallyWS.getSiteName(), allIndividuallyWS);
        confFiles.add(allIndividuallyWS.getConfLocation());
        Runtime r = Runtime.getRuntime();
        String cmd[] = new String[4];
        if (isRhelOrCentOS(r)) {
            // On RHEL or CentOS, "httpd" is run by name instead of the given binary
            cmd[0] = "httpd";
        } else {
            cmd[0] = apacheBinFile;
        }
        cmd[1] = "-t";
        cmd[2] = "-D";
        cmd[3] = "DUMP_VHOSTS";
        try {
            // The process runs with the environment built by ApacheInstaller.environment for this
            // conf directory.
            Process p = r.exec(cmd, ApacheInstaller.environment(apacheConfFile));
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String str = reader.readLine();
            while (str != null) {
                str = str.trim();
                // For a dump line such as "port 80 namevhost example.com
                // (/etc/apache2/sites-enabled/site.conf:1)", group 1 is "example.com" and group 2
                // is "/etc/apache2/sites-enabled/site.conf:1".
                Pattern regex = Pattern.compile(".*\\s([^\"]+)\\s\\(([^)]+)\\)");
                Matcher m = regex.matcher(str);
                if (m.find()) {
                    String name = m.group(1);
                    String conffile = m.group(2);
                    // Splitting at the last colon keeps any earlier colons in the path; the
                    // example gives the path ".../site.conf" and line number 1.
                    String conffilename = new File(conffile.substring(0, conffile.lastIndexOf(":"))).getAbsolutePath();
                    int conflineno = Integer.parseInt(conffile.substring(conffile.lastIndexOf(":") + 1));
                    WebSite ws = new WebSite(name, conffilename, conflineno, false);
                    allSites.put(name, ws);
                    confFiles.add(ws.getConfLocation());
                }
                str = reader.readLine();
            }
            // A non-zero exit is only reported; the conf files collected so far are still parsed.
            if(p.waitFor() != 0) {
                CIUtil.logDebug("Error while getting Apache Websites. Make sure you have administrator privileges");
                System.out.println("Error while getting Apache Websites. Make sure you have administrator privileges");
            }
            parseConfFiles(confFiles);
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list of the current values; HashMap gives them in no defined order.
     */
    public static ArrayList getWebSites() {
        ArrayList webSites = new ArrayList(allSites.values());
        return webSites;
    }

    public static int getNoOfConfiguredSites() {
        return noOfConfiguredSites;
    }

    /**
     * Looks a site up by its exact name and throws a localized error when populateWebSites has not
     * produced it.
     */
    public static WebSite getWebSite(String name) throws ConnectorInstallerException {
        WebSite ws = (WebSite) allSites.get(name);
        if (ws == null) {
            throw new ConnectorInstallerException(RB.getString(ApacheWebSites.class,"CI.ApacheVHostNotFound", name));
        }
        return ws;
    }

    private static void parseConfFiles(Set<String> confFiles) throws ConnectorInstallerException {

        // Each mod_jk_vhost.conf include must sit under this directory for the server to be
        // counted as configurable.
        String rootDir = CIUtil.getJRunDir();
        boolean alreadyConfigured = false;
        for (String confFile : confFiles) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(confFile));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // A line whose first non-blank character is '#' is a comment.
                    if (line.trim().startsWith("#"))
                        continue;
                    // Any uncommented line mentioning mod_jk.conf marks the server as already
                    // configured, across all files.
                    if (line.indexOf("mod_jk.conf") >= 0) {
                        alreadyConfigured = true;
                        continue;
                    }
                    if (line.indexOf("mod_jk_vhost.conf") >= 0) {
                        String[] tokens = line.trim().split(" ");
                        String configuredRootDir = "";
                        for (String tkn : tokens) {
                            if (tkn.indexOf("mod_jk_vhost.conf") >= 0) {
                                // For the token "/a/b/1/mod_jk_vhost.conf" this yields "/a/b";
                                // quotes are turned into spaces and trimmed, so a quoted path
                                // gives the same result.
                                configuredRootDir = new File(tkn).getParentFile().getParent().replace("\"", " ").trim();
                                if (!rootDir.equals(configuredRootDir)) {
                                    // The count is reset before throwing, so a mismatch leaves it
                                    // at zero.
                                    noOfConfiguredSites = 0;
                                    throw new ConnectorInstallerException(RB.getString(ApacheWebSites.class,"CI.WebServerUnconfigurable"));
                                } else
                                    noOfConfiguredSites++;
                            }
                        }
                    }
                }
            } catch (IOException e) {

            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException ioe) {
                }
            }
        }
        // A mod_jk.conf include with no matching vhost include anywhere makes the server
        // unconfigurable.
        if (alreadyConfigured && noOfConfiguredSites == 0)
            throw new ConnectorInstallerException(RB.getString(ApacheWebSites.class,"CI.WebServerUnconfigurable"));
    }
}
