/*
 * Builds a private Apache configuration once under a temporary root and points coldfusion.rootDir
 * there; the tests then rewrite sites/ab.conf and call the static ApacheWebSites methods and
 * WebServerInfo. ApacheWebSites holds state between calls: populateWebSites or
 * setConfiguredWebSites fills what the getters later return. A site counts as configured for this
 * server when its include path lies under CIUtil.getJRunDir(); an include from another wsconfig
 * folder is refused.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Apache virtual hosts and the web server settings, against a private configuration of the machine's Apache (installed by .ci/apache). */
class ApacheWebSitesTest {

    @TempDir
    static Path tmp;
    static File root;
    static File conf;

    @BeforeAll
    static void apache() throws Exception {
        root = tmp.resolve("cfusion").toFile();
        System.setProperty("coldfusion.rootDir", root.getPath());
        conf = PrivateApache.create(tmp.resolve("apache"));
    }

    @Test
    void listsVirtualHostsAndCountsThisServersConnectors() throws Exception {
        // The include sits in a.test's block, so a.test is the one site whose connector belongs to
        // this server.
        PrivateApache.sites(conf, "IncludeOptional " + CIUtil.getJRunDir() + "/1/mod_jk_vhost.conf\n");
        ApacheWebSites.populateWebSites(null, conf.getPath());
        assertEquals(Set.of("All", "All-Individually", "a.test", "b.test"), ApacheWebSites.getAllSites().keySet());
        WebSite b = ApacheWebSites.getWebSite("b.test");
        assertEquals(new File(conf, "sites/ab.conf").getAbsolutePath() + ":5", b.getConfLocation() + ":" + b.getLine());
        assertTrue(ApacheWebSites.getWebSite("All").isGlobalSite());
        assertEquals(1, ApacheWebSites.getNoOfConfiguredSites());
        assertThrows(ConnectorInstallerException.class, () -> ApacheWebSites.getWebSite("c.test"));

        // The same include file name under a different wsconfig folder belongs to another server,
        // and populateWebSites must then fail.
        PrivateApache.sites(conf, "IncludeOptional " + tmp.resolve("other/config/wsconfig/1/mod_jk_vhost.conf") + "\n");
        ConnectorInstallerException e = assertThrows(ConnectorInstallerException.class,
            () -> ApacheWebSites.populateWebSites(null, conf.getPath()));
        assertTrue(e.getMessage().contains("another server"), e.getMessage());
    }

    @Test
    void configuredSitesComeFromTheStoreSkippingVanishedFolders() throws Exception {
        File store = new File(CIUtil.getJRunDir(), "wsconfig.properties");
        store.getParentFile().mkdirs();
        // Entry 1 points at the existing conf folder, entry 2 at a folder that was never created,
        // so only a.test survives.
        Files.writeString(store.toPath(), "1.webserver=apache\n1.dir=" + conf + "\n1.vhost=a.test\n"
            + "2.webserver=apache\n2.dir=" + tmp.resolve("gone") + "\n2.vhost=b.test\n");
        ApacheWebSites.setConfiguredWebSites(null);
        assertEquals(Map.of("a.test", conf.getPath()), ApacheWebSites.getConfiguredSites());
    }

    @Test
    void webServerInfoChecks() throws Exception {
        // The folder is passed in double quotes; the getter must return it with the quotes
        // removed.
        WebServerInfo info = new WebServerInfo("apache", "\"" + conf + "\"");
        assertEquals("Apache", info.getWebServer());
        assertEquals(conf.getPath(), info.getWebServerDir());
        assertThrows(ConnectorInstallerException.class, () -> new WebServerInfo("tomcat", null));
        assertThrows(ConnectorInstallerException.class, () -> new WebServerInfo("IIS", null));
        // An empty folder, a missing folder and a missing apachectl are each refused.
        assertThrows(ConnectorInstallerException.class, () -> new WebServerInfo("apache", ""));
        assertThrows(ConnectorInstallerException.class, () -> new WebServerInfo("apache", tmp.resolve("gone").toString()));
        assertThrows(ConnectorInstallerException.class, () -> info.setApacheBinPath("/no/apachectl"));

        // Names are trimmed and unquoted; a blank instance name falls back to cfusion while a
        // blank cluster name becomes empty.
        info.setInstancename(" \"cf2\" ");
        assertEquals("cf2", info.getInstancename());
        info.setInstancename(" ");
        assertEquals("cfusion", info.getInstancename());
        info.setClustername(" \"c1\" ");
        assertEquals("c1", info.getClustername());
        info.setClustername(" ");
        assertEquals("", info.getClustername());
    }
}
