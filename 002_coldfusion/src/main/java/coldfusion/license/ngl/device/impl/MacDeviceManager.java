/*
 * Identifies a Mac by the SHA-256 of the platform serial number, which an ioreg/awk pipeline
 * prints from the IOPlatformSerialNumber entry. The hash is cached in the singleton after the
 * first success.
 */
package coldfusion.license.ngl.device.impl;

import coldfusion.license.ngl.device.DeviceManager;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

public enum MacDeviceManager implements DeviceManager {

	INSTANCE;

	private String cachedDeviceID = null;

	public static MacDeviceManager getInstance(){
		return INSTANCE;
	}

	@Override
	public String getDeviceID() {

		if (cachedDeviceID != null) {
			return cachedDeviceID;
		}
		String osxSerialNumber = null;
		// awk splits on double quotes and prints the second-to-last field, which is the quoted
		// serial value on that line.
		String result = DeviceManagerUtil.exec( new String[]{ "/bin/sh", "-c", "ioreg -c IOPlatformExpertDevice -d 2 | awk -F\\\" '/IOPlatformSerialNumber/{print $(NF-1)}'" });
		if(result == null) {
			return defaultUUID;
		}
		try {
			// exec's "" or "Err" failure results are hashed like a serial number, since only null
			// is rejected above.
			osxSerialNumber = result.trim();
			//The device id is the hash of the serial number.
			cachedDeviceID = DeviceManagerUtil.getSHA256(osxSerialNumber);
		} catch (Exception e) {
			CFLogs.LICENSINGDATA_LOG.error(RB.getString(MacDeviceManager.class, "LicenseDataLog.message.uuidHashingError"));
			// The failure value is returned without caching, so the next call retries.
			return defaultUUID;
		}
		return cachedDeviceID;
	}
}
