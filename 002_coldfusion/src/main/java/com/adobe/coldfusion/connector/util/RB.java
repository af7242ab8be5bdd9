package com.adobe.coldfusion.connector.util;

/** The connector tool's texts: the server's bundle look-up (LocalStrings.properties of the class's package, then those above). */
public final class RB {

    private RB() {
    }

    public static String getString(Object owner, String key, String... args) {
        return coldfusion.util.RB.getString(owner, key, (Object[]) args);
    }
}
