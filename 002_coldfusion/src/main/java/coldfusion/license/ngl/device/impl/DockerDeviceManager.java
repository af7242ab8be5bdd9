/*
 * Derives a device ID for a container. An explicit device_id environment variable wins and is
 * returned unhashed. Otherwise extractDockerContainerID searches /proc/self/cgroup and then
 * /proc/self/mountinfo for a 64-hex container ID. It then prefers the hostname when one is
 * available and stores the SHA-256 of the chosen value in cachedDeviceID. The chosen raw value is
 * kept in the dockerContainerID field, which getDeviceName returns.
 */
package coldfusion.license.ngl.device.impl;

import coldfusion.license.ngl.device.DeviceManager;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum DockerDeviceManager implements DeviceManager {

    INSTANCE;

    //resulting id
    private String cachedDeviceID = null;
    private final String DEVICE_ID = "device_id";
    private String dockerContainerID = null;

    public static DockerDeviceManager getInstance() {
	return INSTANCE;
    }

    @Override
    public String getDeviceID() {
	// The environment is read on every call, and cachedDeviceID is overwritten each time. When the
	// variable is unset, extraction reruns rather than reusing a previous hash.
	if ((cachedDeviceID = getDeviceIDFromEnv()) != null) {
	    NGLLogUtil.logDebug("Docker deviceID found in Environment variable device_id : "+cachedDeviceID, false);
	    return cachedDeviceID;
	}
	extractDockerContainerID();
	return cachedDeviceID;
    }
    
    void extractDockerContainerID() {

        CFLogs.LICENSINGDATA_LOG.debug("extractDockerContainerID called");
        // This local shadows the dockerContainerID field; the field is assigned only at the end.
        String dockerContainerID = defaultUUID;
        try {
            for (int i = 1; i < 25; i++) { // the cgroup file may have multiple lines, so try each of the first 24 lines until a container id is found
                // head/tail selects line i, and cut takes the third slash field. For
                // "0::/docker/<64 hex>" the fields are "0::", "docker", "<64 hex>".
                String command = "head -"+ Integer.toString(i)+" /proc/self/cgroup|tail -1|cut -d/ -f3";
                String machineID = DeviceManagerUtil.exec(new String[]{"/bin/sh", "-c", command});
                CFLogs.LICENSINGDATA_LOG.debug("Machine ID   : "+machineID);
                // A bare 64-character field is taken as the ID. exec's "" and "Err" results fail
                // this test and the loop moves on.
                if (machineID.trim().length() == 64) {
                    dockerContainerID = machineID.trim();
                    break;
                } else if (machineID.trim().length() > 64) {
                    // the entry may look like "docker-<id>.scope", so extract the id between the prefix and the suffix
                    String dockerStr = "docker-";
                    // For "0::/system.slice/docker-<id>.scope" the third field is
                    // "docker-<id>.scope", and the text between the prefix and ".scope" is kept if
                    // it is 64 characters long.
                    int dockerPos = machineID.lastIndexOf(dockerStr);
                    int scopePos = machineID.lastIndexOf(".scope");
                    if (dockerPos >= 0 && scopePos > 0) {
                        machineID = machineID.substring(dockerPos + dockerStr.length(), scopePos).trim();
                        if (machineID.length() == 64) {
                            dockerContainerID = machineID;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(e);
            // This value is replaced by the hash computed at the end of the method.
            cachedDeviceID = defaultUUID;
        }
        //fallback to mountinfo if other methods fail
        if(dockerContainerID == null || dockerContainerID.equals(defaultUUID)) {
            CFLogs.LICENSINGDATA_LOG.debug("Extracting container ID using mountinfo");
            File mountInfoFile = new File("/proc/self/mountinfo");
            if(mountInfoFile.exists()) {
                CFLogs.LICENSINGDATA_LOG.debug("Mountinfo file exists");
                try (BufferedReader br = new BufferedReader(new FileReader(mountInfoFile))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        CFLogs.LICENSINGDATA_LOG.debug("Mountinfo Line : " + line);
                        // Only overlay-storage lines are searched. The overlay-containers pattern
                        // is tried before the plain overlay pattern, and the first match ends the
                        // scan.
                        if ((line.contains("/var/lib/containers/storage/overlay") || line.contains("/docker/containers/"))) {
                            CFLogs.LICENSINGDATA_LOG.debug("overlay found");
                            // Match podman container ID
                            Matcher matcher = Pattern.compile("/overlay-containers/([a-f0-9]{64})/").matcher(line);
                            if (matcher.find()) {
                                dockerContainerID = matcher.group(1);
                                CFLogs.LICENSINGDATA_LOG.debug("Match found : " + dockerContainerID);
                                break;
                            }
                            // Match docker container ID
                            matcher = Pattern.compile("/overlay/([a-f0-9]{64})/").matcher(line);
                            if (matcher.find()) {
                                dockerContainerID = matcher.group(1);
                                CFLogs.LICENSINGDATA_LOG.debug("Match found 2 : " + dockerContainerID);
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    CFLogs.LICENSINGDATA_LOG.error("Error reading mountinfo file: " + e.getMessage());
                }
            }
        }

        // Use the hostname as the container ID when it is available
        String hostname = getHostname();
        // A non-empty hostname overrides any container ID found above. The cgroup and mountinfo
        // results matter only when the hostname is null or empty.
        if(hostname != null && hostname.length() > 0) {
	        this.dockerContainerID = hostname;
		} else {
            this.dockerContainerID = dockerContainerID;
        }
        //The device id is the hash of the container id.
        try {
            // If nothing was found and there is no hostname, defaultUUID itself is hashed.
            cachedDeviceID = DeviceManagerUtil.getSHA256(this.dockerContainerID);
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(DockerDeviceManager.class, "LicenseDataLog.message.uuidHashingError"));
            cachedDeviceID = defaultUUID;
        }
    }

    private static String getHostname() {
	NGLLogUtil.logDebug("getHostname invoked ", false);
	try {
	    Process process = new ProcessBuilder("hostname").redirectErrorStream(true).start();
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
		NGLLogUtil.logDebug("Waiting ", false);
		// The boolean result of the timed wait is ignored. readLine still blocks until a line or
		// end of stream arrives.
		process.waitFor(10, TimeUnit.SECONDS);
		// If there is no output, readLine returns null, the trim throws, and the catch makes this
		// method return null.
		String name = reader.readLine().trim();
		NGLLogUtil.logDebug("getHostname name :  "+name, false);
		return name;
	    }
	} catch (Throwable e) {
	    CFLogs.LICENSINGDATA_LOG.error(e);
	}
	NGLLogUtil.logDebug("getHostname is null ", false);
	return null;
    }

  //for getting docker device ID from environment variables
    private String getDeviceIDFromEnv() {
	String deviceID = null;
	try {
	    // Any non-null value, including an empty string, is accepted as the device ID.
	    deviceID = System.getenv(DEVICE_ID);
	    if (deviceID != null) {
		return deviceID;
	    }
	    NGLLogUtil.logDebug("Docker deviceID Warning: Environment variable "+DEVICE_ID+" not found", false);
	} catch (SecurityException e) {
	    NGLLogUtil.logInfo("Docker deviceID Warning: Fetching environment variable "+DEVICE_ID+" threw security exception", false);
	    NGLLogUtil.logError(e);
	}
	return null;
    }

    @Override
    public String getSecondaryDeviceID() {
	// Unlike the interface default, this ignores device_id and always reruns extraction, returning
	// the hash of the hostname or container ID.
	extractDockerContainerID();
        return cachedDeviceID;
    }
    
    @Override
    public String getDeviceName() {
	CFLogs.LICENSINGDATA_LOG.debug("Get device name : "+ dockerContainerID);
	// Extraction runs lazily only if no earlier call has set the raw ID. The name returned is the
	// unhashed hostname or container ID.
	if(null == dockerContainerID) {
	    extractDockerContainerID();
	}
	String deviceId = dockerContainerID;
	return deviceId;
    }
}
