package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.File;

/**
 * Where the connector tool works: the server instance it configures is -Dcoldfusion.rootDir (by
 * default the working folder), with its libraries in runtime/lib; the connector configurations lie
 * in config/wsconfig beside it, next to the server's instances.xml and cluster.xml.
 */
public final class CIUtil {

    private CIUtil() {
    }

    private static File root() {
        return new File(System.getProperty("coldfusion.rootDir", ".")).getAbsoluteFile();
    }

    /** The instance's library folder, whose grandparent is the instance. */
    public static String getJarDir() {
        return FileUtils.getPath(new File(root(), "runtime" + File.separator + "lib"));
    }

    /** The folder of the connector configurations, one sub-folder each. */
    public static String getJRunDir() {
        return FileUtils.getPath(new File(root().getParentFile(), "config" + File.separator + "wsconfig"));
    }

    public static String getPath(File file) {
        return FileUtils.getPath(file);
    }

    /** The path in double quotes when it has a space. */
    public static String quotePath(String path) {
        return path != null && path.indexOf(' ') >= 0 && !path.startsWith("\"") ? "\"" + path + "\"" : path;
    }

    /** The path without surrounding double quotes. */
    public static String unquotePath(String path) {
        if (path != null && path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
            return path.substring(1, path.length() - 1);
        }
        return path;
    }

    public static void logDebug(String message) {
        if (Trace.ci) {
            Trace.trace(message);
        }
    }
}
