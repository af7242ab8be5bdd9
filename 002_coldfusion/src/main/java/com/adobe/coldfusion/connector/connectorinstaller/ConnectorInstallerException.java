package com.adobe.coldfusion.connector.connectorinstaller;

/** A connector configuration cannot be made as asked. */
public class ConnectorInstallerException extends Exception {

    public ConnectorInstallerException(String message) {
        super(message);
    }
}
