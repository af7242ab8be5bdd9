/*
 * Defines the contract each platform-specific device identifier implements: implementations supply
 * a primary device ID, and defaults derive a secondary ID and a device name from it and from the
 * host. The secondary ID is the SHA-256 of the primary ID concatenated with the parent of the
 * server root directory. defaultUUID is the value implementations return when probing or hashing
 * fails.
 */
package coldfusion.license.ngl.device;

import coldfusion.license.LicenseInfo;
import coldfusion.license.UsageAnalytics.utils.HashedValue;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.util.RB;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;

public interface DeviceManager {

    public static final String defaultUUID = "000000000";

    public String getDeviceID();
    
    default String getSecondaryDeviceID() {
        String primaryDeviceID = getDeviceID();
        // Without a server root there is nothing to combine with, so the primary ID is returned
        // unchanged.
        if (CFService.getRoot() == null) {
            return primaryDeviceID;
        }
        Path instancePath = Paths.get(CFService.getRoot());
        // The parent of the root directory is mixed in, e.g. root "/opt/cf/cfusion" contributes
        // "/opt/cf".
        String cfHome = instancePath.getParent().toString();
        String secondaryUuid = null;
        try {
            secondaryUuid = HashedValue.getSHA256(primaryDeviceID + cfHome);
        } catch (NoSuchAlgorithmException e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.uuidHashingError"));
            CFLogs.LICENSINGDATA_LOG.error(e);
        }
        // Stays null when SHA-256 is unavailable, so callers can receive null here.
        return secondaryUuid;
    }

    default public String getDeviceName() {
	try {
	    InetAddress localMachine = InetAddress.getLocalHost();
	    return localMachine.getHostName();
	} catch (UnknownHostException e) {
	    NGLLogUtil.logError(e);
	}
	// An unresolvable local host yields an empty name rather than an exception.
	return "";
    }
}
