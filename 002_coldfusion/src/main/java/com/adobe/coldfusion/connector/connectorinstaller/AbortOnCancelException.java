package com.adobe.coldfusion.connector.connectorinstaller;

/** The user cancelled the configuration. */
public class AbortOnCancelException extends Exception {
}
