package com.adobe.coldfusion.connector.util;

/** The connector tool's trace, on with -Dconnector.trace=true; written to standard error. */
public final class Trace {

    public static boolean ci = Boolean.getBoolean("connector.trace");

    private Trace() {
    }

    public static void trace(String message) {
        System.err.println("[connector] " + message);
    }
}
