/*
 * Builds a Linux host ID from the systemd machine-id, falling back to the D-Bus copy; each must
 * trim to 32 characters. When running as root (id -u prints 0), the 36-character DMI product UUID
 * is appended after a "." or used alone if no machine-id was found. The SHA-256 of that string is
 * cached in the singleton.
 */
package coldfusion.license.ngl.device.impl;

import coldfusion.license.ngl.device.DeviceManager;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

public enum LinuxDeviceManager implements DeviceManager {

    INSTANCE;

    private String cachedDeviceID = null;

    public static LinuxDeviceManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String getDeviceID() {

        if (cachedDeviceID != null) {
            return cachedDeviceID;
        }
        String propertyVal = null;
        String dmidecode = null;
        try {
            String machineID = DeviceManagerUtil.exec(new String[]{"/bin/sh", "-c", "cat /etc/machine-id"});
            //Removing abrupt ending of string.
            if (machineID.trim().length() != 32) {
                // Reached when /etc/machine-id is missing or malformed, including exec's "" and
                // "Err" results.
                String dbusMachineID = DeviceManagerUtil.exec(new String[]{"/bin/sh", "-c", "cat /var/lib/dbus/machine-id"});
                //Removing abrupt ending of string.
                if (dbusMachineID.trim().length() != 32) {
                    // Nulling machineID tells the DMI step below to use the product UUID alone
                    // instead of appending it.
                    machineID = null;
                } else {
                    machineID = dbusMachineID;
                    propertyVal = machineID;
                }
            } else {
                propertyVal = machineID;
            }
            String checkRootUser = DeviceManagerUtil.exec(new String[]{"/bin/sh", "-c", "id -u"});
            // product_uuid is read only by root, so the resulting ID differs depending on whether
            // the server runs as root.
            if (checkRootUser.trim().equalsIgnoreCase("0")) {
                dmidecode = DeviceManagerUtil.exec(new String[]{"/bin/sh", "-c", "cat /sys/class/dmi/id/product_uuid"});
                dmidecode = dmidecode.trim();
                if (dmidecode.trim().length() != 36) {
                    dmidecode = null;
                } else {
                    if (machineID == null) {
                        propertyVal = dmidecode;
                    } else {
                        // Produces "<machine-id>.<product uuid>", with the two parts separated by
                        // a single dot.
                        propertyVal = propertyVal + "." + dmidecode;
                    }
                }
            }
        } catch (Exception e) {
            // This early return does not cache, so the next call probes again.
            return defaultUUID;
        }

        try {
            //The device id is the hash of the collected machine id.
            if (propertyVal == null) {
                // With no usable identifier, defaultUUID is cached and returned on later calls.
                cachedDeviceID = defaultUUID;
            } else {
                cachedDeviceID = DeviceManagerUtil.getSHA256(propertyVal);
            }
        } catch (Exception e) {
            // On hashing failure cachedDeviceID stays null, so null is returned and the next call
            // retries.
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LinuxDeviceManager.class, "LicenseDataLog.message.uuidHashingError"));
        }
        return cachedDeviceID;
    }

}
