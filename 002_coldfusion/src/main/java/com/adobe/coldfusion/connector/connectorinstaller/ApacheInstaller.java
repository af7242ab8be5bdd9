package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;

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
}
