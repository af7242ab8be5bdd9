package com.adobe.coldfusion.connector.connectorinstaller;

/** Stand-in for the set-up of the Windows components IIS 7 and later need: IIS runs on Windows only, so there is nothing to set up. */
public class Win32Handler {
}
