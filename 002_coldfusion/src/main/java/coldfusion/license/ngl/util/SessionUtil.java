package coldfusion.license.ngl.util;

import coldfusion.license.ngl.device.DeviceManagerFactory;

// This class is used just to generate SessionId
public enum SessionUtil {
    INSTANCE;

    /**
     * Format is the secondary device ID, a dot, then epoch milliseconds. Calls within the same
     * millisecond repeat.
     */
    public String generateSessionId() {
        final String deviceSecondaryID = DeviceManagerFactory.INSTANCE.getDeviceManager().getSecondaryDeviceID();
        return deviceSecondaryID + "." + String.valueOf(System.currentTimeMillis());
    }
}
