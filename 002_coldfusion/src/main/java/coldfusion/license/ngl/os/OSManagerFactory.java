/*
 * Holds one OSManager, chosen once when the enum is initialised from the SystemUtils platform
 * flags and then returned on every call.
 */
package coldfusion.license.ngl.os;

import coldfusion.license.ngl.os.impl.LinuxOSManager;
import coldfusion.license.ngl.os.impl.MacOSManager;
import coldfusion.license.ngl.os.impl.WindowsOSManager;

import org.apache.commons.lang3.SystemUtils;

public enum OSManagerFactory {
    INSTANCE;

    private OSManager osManager;

    private OSManagerFactory() {
        // Windows is tested first, then Linux, then Mac; on any other platform osManager stays
        // null and getOSManager returns null.
        if (SystemUtils.IS_OS_WINDOWS) {
            osManager = WindowsOSManager.getInstance();
        } else if (SystemUtils.IS_OS_LINUX) {
            osManager = LinuxOSManager.getInstance();
        } else if (SystemUtils.IS_OS_MAC) {
            osManager = MacOSManager.getInstance();
        }
    }

    public OSManager getOSManager() {
        return osManager;
    }
}
