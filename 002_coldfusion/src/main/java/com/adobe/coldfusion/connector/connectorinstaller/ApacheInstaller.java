package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Finds the Apache of a configuration folder. */
public final class ApacheInstaller {

    private static final String[] CONTROL_SCRIPTS = {
        "/usr/sbin/apache2ctl", "/usr/sbin/apachectl", "/usr/local/apache/bin/apachectl", "/usr/apache/bin/apachectl"};

    private ApacheInstaller() {
    }

    /** The control script of the Apache whose configuration folder this is: its bin/apachectl, else the system one; "" when there is none. */
    public static String getApacheBinPath(String confDir) {
        File own = new File(new File(confDir).getParentFile(), "bin" + File.separator + "apachectl");
        if (own.isFile()) {
            return CIUtil.getPath(own);
        }
        for (String script : CONTROL_SCRIPTS) {
            if (new File(script).isFile()) {
                return script;
            }
        }
        return "";
    }

    /** Sets the chosen configuration folder in env, the control script's environment: Debian's system script (apache2ctl) reads it from APACHE_CONFDIR. */
    public static Map<String, String> withConfDir(Map<String, String> env, String confDir) {
        if (!confDir.isEmpty()) {
            env.put("APACHE_CONFDIR", new File(confDir).getAbsolutePath());
        }
        return env;
    }

    /** This process's environment with the chosen configuration folder, as Runtime.exec takes it. */
    public static String[] environment(String confDir) {
        return withConfDir(new HashMap<>(System.getenv()), confDir).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
    }
}
