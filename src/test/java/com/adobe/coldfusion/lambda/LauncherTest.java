/*
 * Builds a small server root holding lib/license.properties and wwwroot/index.cfm, runs
 * Launcher.main with command line options, and opens the zip written beside the root. The tests
 * check that files land under cfusion/ in the archive and that serial options are merged into the
 * license file. They also cover running from inside the root in a separate JVM, and refusing to
 * package without an accepted EULA.
 */
package com.adobe.coldfusion.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    @TempDir
    Path tmp;

    private Path serverRoot() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("server"));
        Files.createDirectories(root.resolve("lib"));
        Files.writeString(root.resolve("lib/license.properties"), "checkUsage=false\n");
        Files.createDirectories(root.resolve("wwwroot"));
        Files.writeString(root.resolve("wwwroot/index.cfm"), "hello");
        return root;
    }

    @Test
    void packagesTheRootWithTheSerialsUnderCfusion() throws Exception {
        Path root = serverRoot();
        // Upper-case -DIRECTORY is accepted; sn and previoussn must land as sn and previous_sn,
        // while the existing checkUsage=false is kept.
        Launcher.main(new String[] {"-DIRECTORY", root.toString(), "-sn", "X-1", "-previoussn", "Y-2", "-acceptEULA", "yes"});
        try (ZipFile zip = new ZipFile(root + ".zip")) {
            assertNotNull(zip.getEntry("cfusion/wwwroot/index.cfm"));
            Properties props = new Properties();
            props.load(zip.getInputStream(zip.getEntry("cfusion/lib/license.properties")));
            assertEquals("X-1", props.getProperty("sn"));
            assertEquals("Y-2", props.getProperty("previous_sn"));
            assertEquals("false", props.getProperty("checkUsage"));
        }
        // run inside the root: the archive still lands beside it and does not hold itself
        Files.delete(Path.of(root + ".zip"));
        // A separate JVM is needed to make the root its working directory, so that "." names the
        // root.
        Process inRoot = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), Launcher.class.getName(), "-directory", ".", "-acceptEULA", "yes")
                .directory(root.toFile()).inheritIO().start();
        assertEquals(0, inRoot.waitFor());
        // With "." as the directory, a name built by adding .zip would be "..zip"; the archive
        // must be named after the resolved root instead.
        assertFalse(Files.exists(root.resolve("..zip")));
        try (ZipFile zip = new ZipFile(root + ".zip")) {
            // The root holds only two files, so two entries means the archive being written is not
            // packed into itself.
            assertEquals(2, zip.size());
        }
    }

    @Test
    void refusesWithoutAcceptedEulaAndDropsAnOptionWithoutValue() throws Exception {
        Path root = serverRoot();
        // Neither call accepts the EULA (one omits it, one says "maybe"), so no archive may
        // appear.
        Launcher.main(new String[] {"-directory", root.toString(), "-sn", "X"});
        Launcher.main(new String[] {"-directory", root.toString(), "-acceptEULA", "maybe"});
        assertFalse(new File(root + ".zip").exists());
        // "-sn" followed by an option name takes no value; the option after it still counts
        Launcher.main(new String[] {"-sn", "-directory", root.toString(), "-acceptEULA", "Y"});
        try (ZipFile zip = new ZipFile(root + ".zip")) {
            Properties props = new Properties();
            props.load(zip.getInputStream(zip.getEntry("cfusion/lib/license.properties")));
            assertNull(props.getProperty("sn"));
        }
    }
}
