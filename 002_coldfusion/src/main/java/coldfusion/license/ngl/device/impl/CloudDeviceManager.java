/*
 * Identifies a cloud machine by the SHA-256 of the UUID reported by the cloud server. The result
 * is computed once and cached in the singleton.
 */
package coldfusion.license.ngl.device.impl;

import coldfusion.license.UsageAnalytics.utils.CloudUtils;
import coldfusion.license.ngl.device.DeviceManager;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

public enum CloudDeviceManager implements DeviceManager {

    INSTANCE;

    private String cachedDeviceID = null;

    public static CloudDeviceManager getInstance() {
	return INSTANCE;
    }

    @Override
    public String getDeviceID(){
	//return from cached value.
	if (cachedDeviceID != null) {
	    return cachedDeviceID;
	}
	// A failed lookup yields defaultUUID, which is also cached because it is non-null.
	CloudUtils cloudUtils = new CloudUtils();
	cachedDeviceID = getCloudUUID(cloudUtils.GetCloudType(), cloudUtils.getCloudUUID());
	return cachedDeviceID;
    }


    //Return hashed value of the UUID reported by the cloud server
    public String getCloudUUID(String cloudType, String uuidFromServer){

	String sn = null;
	try {
	    // A null UUID makes getBytes throw, which the catch below turns into defaultUUID.
	    sn = DeviceManagerUtil.getSHA256(uuidFromServer);
	} catch (Exception e) {
	    CFLogs.LICENSINGDATA_LOG.error(RB.getString(CloudDeviceManager.class, "LicenseDataLog.message.uuidHashingError"));
	    sn = defaultUUID;
	}
	return sn;
    }
}
