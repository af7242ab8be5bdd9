package com.adobe.coldfusion.connector.connectorinstaller;

/** The Windows components IIS 7 and later need; IIS runs on Windows only, so off Windows there is nothing to set up. */
public class Win32Handler {
}
