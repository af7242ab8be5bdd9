/*
 * Writes a server root into a zip beside it for deployment to Lambda. Every regular file goes
 * under cfusion/ with '/' separators, except lib/license.properties. That file is written last, as
 * the existing properties merged with the serial numbers passed in. The EULA flag and a valid
 * folder are checked first, and each failure prints a reason and returns null. On an I/O error the
 * partial zip is deleted.
 */
package com.adobe.coldfusion.lambda;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packages a server root for Lambda: the folder goes into "<folder>.zip" beside it, under
 * cfusion/ (Lambda unpacks the function into /var/task, and the server runs from
 * /var/task/cfusion), with sn and previous_sn set in cfusion/lib/license.properties.
 */
public class ZipUtil {

    /**
     * Every entry name starts with this prefix. For example, lib/x.jar becomes cfusion/lib/x.jar.
     */
    static final String PREFIX = "cfusion/";
    /**
     * Relative to the root and with '/' separators, to match the names built from the walk.
     */
    static final String LICENSE_PROPERTIES = "lib/license.properties";

    /** Returns the zip written, or null when nothing was written. */
    public static File createArchive(Arguments args) {
        if (!args.isEulaAccepted()) {
            System.out.println("The EULA was not accepted (-acceptEULA yes): no archive was written.");
            return null;
        }
        if (args.getZipDir() == null || !new File(args.getZipDir()).isDirectory()) {
            System.out.println("-directory must name the server root to package: no archive was written.");
            return null;
        }
        // Normalising the path removes any trailing "." or "..", so the sibling zip name below is
        // derived from the real folder name.
        Path root = Path.of(args.getZipDir()).toAbsolutePath().normalize();
        // For example, /opt/srv/cfusion gives /opt/srv/cfusion.zip. The zip lies outside the root,
        // so the walk does not pick it up.
        File zip = new File(root + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             Stream<Path> walk = Files.walk(root)) {
            // The whole tree is collected before any entry is written. Only regular files become
            // entries, so empty folders are left out.
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path file : files) {
                // Separators become '/' as zip names require. For example, lib\\a.jar on Windows
                // becomes lib/a.jar.
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                // The licence file is skipped here so that it appears only once, as the merged
                // copy written below.
                if (!name.equals(LICENSE_PROPERTIES)) {
                    out.putNextEntry(new ZipEntry(PREFIX + name));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
            out.putNextEntry(new ZipEntry(PREFIX + LICENSE_PROPERTIES));
            // Properties.store adds a comment line with a timestamp ahead of the pairs.
            licenseProperties(root.resolve(LICENSE_PROPERTIES).toFile(), args).store(out, null);
            out.closeEntry();
        } catch (IOException e) {
            // Removes the partly written archive so that no broken zip is left behind.
            zip.delete();
            System.out.println("The archive could not be written: " + e);
            return null;
        }
        System.out.println("Wrote " + zip);
        return zip;
    }

    private static Properties licenseProperties(File existing, Arguments args) throws IOException {
        Properties props = new Properties();
        // Keeps every existing key. A root without the file starts from an empty set.
        if (existing.isFile()) {
            try (InputStream in = new FileInputStream(existing)) {
                props.load(in);
            }
        }
        // sn and previous_sn are replaced only when the argument was given. Otherwise any value
        // from the file stays.
        if (args.getSn() != null) {
            props.setProperty("sn", args.getSn());
        }
        if (args.getPrevious_sn() != null) {
            props.setProperty("previous_sn", args.getPrevious_sn());
        }
        return props;
    }
}
