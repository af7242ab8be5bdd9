/*
 * Identifies a Windows host by hashing five wmic query results: disk serial, CPU architecture,
 * level and revision, and the CSProduct UUID, joined with dots. Each query goes through
 * execWmicOnWindows, which returns "" on any failure, so the hash is still computed with empty
 * segments. The result is cached in the singleton.
 */
package coldfusion.license.ngl.device.impl;

import coldfusion.license.ngl.device.DeviceManager;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.util.Scanner;

public enum WindowsDeviceManager implements DeviceManager {

    INSTANCE;

    private String cachedDeviceID = null;

    public static WindowsDeviceManager getInstance() {
	return INSTANCE;
    }

    @Override
    public String getDeviceID() {

	if (null != cachedDeviceID) {
	    return cachedDeviceID;
	}
	// Steps to get DiskDrive SerialNumber :
	String diskSerialNumber = execWmicOnWindows("diskdrive", "SerialNumber");

	//Steps to get Device Architecture, Level and Revision:
	String processorArchitecture = execWmicOnWindows("cpu", "Architecture");
	String processorLevel = execWmicOnWindows("cpu", "Level");
	String processorRevision = execWmicOnWindows("cpu", "Revision");

	//DeviceUUID from Windows
	String machineGUID = execWmicOnWindows("CSProduct", "UUID");

	try {
	    // For example, values S, A, L, R, U are hashed as "S.A.L.R.U"; if every query failed, the
	    // input is "....".
	    cachedDeviceID = DeviceManagerUtil.getSHA256(diskSerialNumber + "." + processorArchitecture + "." + processorLevel + "." + processorRevision + "." + machineGUID);
	} catch (Exception e) {
	    CFLogs.LICENSINGDATA_LOG.error(RB.getString(WindowsDeviceManager.class, "LicenseDataLog.message.uuidHashingError"));
	    return defaultUUID;
	}

	return cachedDeviceID;
    }

    public String execWmicOnWindows(String alias, String property){

	String propertyVal = "";
	try {
	    String result = DeviceManagerUtil.exec( new String[]{ "wmic", alias, "get",  property} );
	    // The output is split on whitespace. The value is the token right after the header that
	    // equals the property name, e.g. "SerialNumber  ABC123" gives "ABC123".
	    try (Scanner sc = new Scanner(result)) {
		while(sc.hasNext()){
		    String next = sc.next();
		    if(property.equals(next)){
			if (sc.hasNext()) {
			    // Only the first value token is kept, so with several disks only the first is
			    // used, and a value containing spaces is cut at its first word.
			    propertyVal = sc.next().trim();
			}
			break;
		    }
		}
	    }
	} catch (Exception e) {	
	    CFLogs.LICENSINGDATA_LOG.error("Error in execWmicOnWindows. " + alias + ":" + property + e);
	}
	// Stays "" if the header is absent or has no following token.
	return propertyVal;
    }
}
