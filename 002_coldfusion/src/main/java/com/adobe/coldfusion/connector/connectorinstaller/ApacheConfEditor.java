package com.adobe.coldfusion.connector.connectorinstaller;

import java.util.Locale;

/** Editing of an Apache configuration; on macOS Apache's layout differs. */
public final class ApacheConfEditor {

    public static final boolean IS_MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");

    private ApacheConfEditor() {
    }
}
