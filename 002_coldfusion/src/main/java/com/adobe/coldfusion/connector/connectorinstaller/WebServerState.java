package com.adobe.coldfusion.connector.connectorinstaller;

/** Whether the web server runs, as far as its control files tell. */
public enum WebServerState {
    STARTED, STOPPED, UNKNOWN, DISABLED;

    public boolean isStopped() {
        return this == STOPPED;
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    public boolean isDisabled() {
        return this == DISABLED;
    }
}
