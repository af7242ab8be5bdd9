package com.adobe.coldfusion.connector.connectorinstaller;

/** The web server could not be configured or restarted. */
public class WebServerException extends Exception {

    public WebServerException(String message) {
        super(message);
    }
}
