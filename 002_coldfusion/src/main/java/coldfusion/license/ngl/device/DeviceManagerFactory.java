/*
 * Enum singleton that picks one DeviceManager implementation when INSTANCE is first initialized
 * and hands it out unchanged afterwards. The checks run in priority order: Docker, then cloud,
 * then Windows, Linux and Mac. If no check matches, the field stays null and getDeviceManager
 * returns null.
 */
package coldfusion.license.ngl.device;

import coldfusion.license.SystemInfo;
import coldfusion.license.UsageAnalytics.utils.CloudUtils;
import coldfusion.license.ngl.device.impl.CloudDeviceManager;
import coldfusion.license.ngl.device.impl.DockerDeviceManager;
import coldfusion.license.ngl.device.impl.LinuxDeviceManager;
import coldfusion.license.ngl.device.impl.MacDeviceManager;
import coldfusion.license.ngl.device.impl.WindowsDeviceManager;
import coldfusion.license.ngl.util.NGLUtil;

public enum DeviceManagerFactory {

    INSTANCE;

    private DeviceManager deviceManager;
    /**
     * Field initializers run before the constructor body, so this is already set when isCloud() is
     * called below.
     */
    public CloudUtils cloudUtils = new CloudUtils();

    private DeviceManagerFactory() {
        // Docker is tested first, so a container on a cloud host is identified by container rather
        // than by cloud UUID.
        if (SystemInfo.isRunningInsideDocker()) {
            deviceManager = DockerDeviceManager.getInstance();
        } else if (cloudUtils.isCloud()) {
            deviceManager = CloudDeviceManager.getInstance();
        } else if (NGLUtil.isWindows()) {
            deviceManager = WindowsDeviceManager.getInstance();
        } else if (NGLUtil.isLinux()) {
            deviceManager = LinuxDeviceManager.getInstance();
        } else if (NGLUtil.isMac()) {
            deviceManager = MacDeviceManager.getInstance();
        }
    }

    public DeviceManager getDeviceManager()
    {
        return deviceManager;
    }
}
