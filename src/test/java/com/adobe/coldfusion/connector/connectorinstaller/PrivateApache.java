package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A private configuration of the machine's Apache (installed by .ci/apache): conf/apache2.conf, its conf/sites/*.conf and bin/apachectl. */
public final class PrivateApache {

    private PrivateApache() {
    }

    /** Makes it in dir, listening on 127.0.0.1:8089; returns the configuration folder. */
    public static File create(Path dir) throws IOException {
        File conf = dir.resolve("conf").toFile();
        new File(conf, "sites").mkdirs();
        Files.writeString(new File(conf, "apache2.conf").toPath(),
            "LoadModule mpm_event_module /usr/lib/apache2/modules/mod_mpm_event.so\nServerName localhost\n"
            + "Listen 127.0.0.1:8089\nPidFile " + dir.resolve("pid") + "\nErrorLog " + dir.resolve("error.log")
            + "\nIncludeOptional sites/*.conf\n");
        File bin = dir.resolve("bin/apachectl").toFile();
        bin.getParentFile().mkdirs();
        Files.writeString(bin.toPath(), "#!/bin/sh\nexec /usr/sbin/apache2 -d " + conf + " \"$@\"\n");
        bin.setExecutable(true);
        return conf;
    }

    /** Virtual hosts a.test and b.test in sites/ab.conf, a.test with the given lines. */
    public static void sites(File conf, String aLines) throws IOException {
        Files.writeString(new File(conf, "sites/ab.conf").toPath(),
            "<VirtualHost *:8089>\nServerName a.test\n" + aLines + "</VirtualHost>\n"
            + "<VirtualHost *:8089>\nServerName b.test\n</VirtualHost>\n");
    }
}
