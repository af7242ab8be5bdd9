package com.adobe.coldfusion.connector.connectorinstaller;

public final class CIConstants {

    /** A value that could not be worked out. */
    public static final String UNKNOWN_VALUE = "unknown";

    private CIConstants() {
    }
}
