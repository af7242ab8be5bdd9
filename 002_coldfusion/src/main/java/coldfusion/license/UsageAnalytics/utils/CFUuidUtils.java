/*
 * Derives a machine identifier by choosing a source for the environment: cloud metadata, the
 * Docker container id, or OS-specific hardware ids read by running shell commands. The chosen
 * value is hashed with SHA-256 via HashedValue. Failures fall back to defaultUUID, which
 * getUUIDForSystem logs as an error. Every command goes through exec. The constructor sets the
 * static cloudUtils, which all instances share.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseInfo;
import coldfusion.license.SystemInfo;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.util.RB;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

public class CFUuidUtils {

	/**
	 * Last hashed identifier, shared by every instance and overwritten by each per-platform
	 * method.
	 */
	private static String sn = null;
	/** UUID will be 000000000
	 *  1. When ColdFusion running in cloud and we are unable to fetch the correct UUID
	 *  2. When ColdFusion running locally and unable to generate the correct UUID
	 *
	 */
    private static String defaultUUID = "000000000";
	public static CloudUtils cloudUtils;

	/**
	 * Execute the command and return the result
	 * @param command
	 * @return result
	 */
	public static String exec(String[] command) {
		// Callers get "" when an exception is thrown, "Err" when the exit code is non-zero, and
		// the captured stdout otherwise.
		String result = "";
		int exitValue = -1;
		try {
			Process p  = Runtime.getRuntime().exec(command);
			StreamGobbler streamGobbler = new StreamGobbler(p.getInputStream());
			Thread outputGobbler = new Thread(streamGobbler);
			// The output is drained on its own thread and joined before waitFor, so the child
			// process does not stall when its output pipe fills.
			outputGobbler.start();
			outputGobbler.join();
			p.waitFor();
			exitValue = p.exitValue();
			result = streamGobbler.getResult();
		} catch(Exception ioe) {
			return "";
		}
		if(exitValue != 0) {
			return "Err";
		}
		return result;
	}

	public CFUuidUtils() {
		cloudUtils = new CloudUtils();
	}

	public CloudUtils getCloudUtils() {
		return cloudUtils;
	}

	public String getUUIDForSystem() {
		String uuid = defaultUUID;
		String osName = System.getProperty("os.name").toUpperCase();
		
		// Cloud is checked first, then Docker, then the os.name prefix; an OS not listed keeps the
		// default id.
		if (getCloudUtils().isCloud()) {
			uuid = getCloudUUID(cloudUtils.GetCloudType(), cloudUtils.getCloudUUID());
		} else if(SystemInfo.isRunningInsideDocker()) {
			uuid = getUUIDForDocker();		
		} else if(osName.startsWith("WINDOWS")) {
			uuid = getUUIDForWindows();
		} else if (osName.startsWith("MAC")) {
			uuid = getUUIDforOSX();
		} else if (osName.startsWith("LINUX")) {
			uuid = getUUIDforLinux();
		} else if (osName.startsWith("SOLARIS") || osName.startsWith("SUNOS")) {
			uuid = getUUIDforSolaris();
		} 
		if (uuid.equalsIgnoreCase(defaultUUID) ) {
			CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.uuidError"));
		}
		return uuid;
	}

	public String getUUIDForWindows() {
	    String diskSerialNumber = execWmicOnWindows("diskdrive", "SerialNumber");
	    String processorArchitecture = execWmicOnWindows("cpu", "Architecture");
	    String processorLevel = execWmicOnWindows("cpu", "Level");
	    String processorRevision = execWmicOnWindows("cpu", "Revision");
	    String machineGUID = execWmicOnWindows("CSProduct", "UUID");

	    try {
	        // The five wmic values are joined with dots; an empty value still leaves its dot. For
	        // example, values SN, 9, 6, R and G give "SN.9.6.R.G" before hashing.
	        sn = HashedValue.getSHA256(diskSerialNumber + "." + processorArchitecture +"."+processorLevel+"."+processorRevision + "." + machineGUID);
	    } catch (Exception e) {
	    	CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.uuidHashingError"));
	        return defaultUUID;
	    }
	    return sn;

	}

	public String execWmicOnWindows(String Alias, String Property) {
		String cmd[] = {"wmic", Alias, "get", Property};
		String result = "";
		String propertyVal = "";
		try {
			result = exec(cmd);
			Scanner sc = new Scanner(result);
			// The value follows the property name header in the wmic output
			while (sc.hasNext()) {
				String next = sc.next();
				// The value is the first token after a token equal to the property name, so a
				// value containing spaces yields only its first word. If the header is the last
				// token, next() throws and the empty string is returned.
				if (Property.equals(next)) { 
					propertyVal = sc.next().trim();
					break;
				}	
			}
			return propertyVal;

		} catch (Exception e) {
		}
		return propertyVal;
	}

	public String getSecondaryUuid(String primaryUuid) {
		Path instancePath = Paths.get(CFService.getRoot());
		// The parent directory of the instance root is mixed into the hash, so separate installs
		// on one machine get different secondary ids.
		String cfHome = instancePath.getParent().toString();
		String secondaryUuid = null;
		try {
			secondaryUuid = HashedValue.getSHA256(primaryUuid+cfHome);
		} catch (NoSuchAlgorithmException e) {
			CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.uuidHashingError"));
			e.printStackTrace();
		}
		// This is null if SHA-256 is unavailable.
		return secondaryUuid;
	}

	public String getUUIDforOSX() {
		// The shell pipeline prints the quoted IOPlatformSerialNumber value reported by ioreg.
		String cmd[] = {"/bin/sh", "-c", "ioreg -c IOPlatformExpertDevice -d 2 | awk -F\\\" '/IOPlatformSerialNumber/{print $(NF-1)}'"};
		String osxSerialNumber = null;
		String result = exec(cmd);
		if (result == null) {
			return defaultUUID;
		}
		try {
			osxSerialNumber = result.trim();
			sn = HashedValue.getSHA256(osxSerialNumber);
		} catch (Exception e) {
			CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.uuidHashingError"));
			return defaultUUID;
		}
		return sn;
	}

	public String getUUIDforSolaris() {
		String cmd[];
	    String propertyVal = null;
	    String hostID;
	    String zoneName;
	    String zoneUUID;
	    Boolean isGlobal = false;
	    try {
			cmd = new String[]{"/bin/sh", "-c", "hostid"};
			hostID = exec(cmd);
			if (hostID == null) {
				return defaultUUID;
			}
			hostID = hostID.trim();

			cmd = new String[]{"/bin/sh", "-c", "zonename"};
			zoneName = exec(cmd);
			// In the global zone the source is hostid + ".global." + the chassis serial from
			// prtdiag. In any other zone it is hostid + "." + the fifth colon-separated field of
			// zoneadm's listing.
			if (zoneName.equalsIgnoreCase("global")) {
				isGlobal = true;
			    cmd = new String[]{"/bin/sh", "-c", "prtdiag -v | awk '/Chassis Serial/{getline; getline; print}'"};
			    String chassisSN = exec(cmd);
			    propertyVal = hostID+".global."+chassisSN.trim();
			} else {
				isGlobal = false;
			    cmd = new String[]{"/bin/sh", "-c", "zoneadm list -ap | awk '{split($0,a,\":\"); print a[5]}'"};
			    zoneUUID = exec(cmd);
			    propertyVal = hostID+"."+zoneUUID.trim();
			}
		}catch(Exception e) {
			return defaultUUID;
		}

	    try {
	        sn = HashedValue.getSHA256(propertyVal);
	    } catch (Exception e) {
	    	CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.uuidHashingError"));
	        return defaultUUID;
	    }
	    return sn;
	}

	public String getUUIDforLinux() {
		String cmd[] = {"/bin/sh", "-c", "cat /etc/machine-id"};
		String propertyVal = null;
		String dmidecode = null;
		String machineID;
		try {
			machineID = exec(cmd);
			// /etc/machine-id must trim to 32 characters, otherwise the dbus copy is tried. If
			// neither has 32 characters, machineID becomes null and contributes nothing.
			if(machineID.trim().length() != 32) {
				cmd = new String[] {"/bin/sh", "-c", "cat /var/lib/dbus/machine-id"};
				String dbusMachineID;
				dbusMachineID = exec(cmd);
				if(dbusMachineID.trim().length() != 32) {
					machineID = null;
				}else {
					machineID = dbusMachineID;
					propertyVal = machineID;
				}
			}else {
				propertyVal = machineID;
			}
			// The product UUID is only readable as root
			cmd = new String[] {"/bin/sh", "-c", "id -u"};
			String checkRootUser = exec(cmd);
			// When running as root, a product_uuid of 36 characters is appended after a dot, or
			// used alone if there is no machine id. For example, "id32.uuid36" is what gets
			// hashed.
			if(checkRootUser.trim().equalsIgnoreCase("0")) {
				cmd = new String[] {"/bin/sh", "-c", "cat /sys/class/dmi/id/product_uuid"};
				dmidecode = exec(cmd);
				dmidecode = dmidecode.trim();
				if((dmidecode.trim().length() != 36)) {
					dmidecode = null;
				}else if(machineID == null){
					propertyVal = dmidecode;
				}else {
					propertyVal = propertyVal+"."+dmidecode;
				}
			}
		}catch(Exception e) {
			return defaultUUID;
		}

		try {
			// With neither source available, the default id is returned unhashed.
			if(propertyVal == null) {
				sn = defaultUUID;
			}else {
				sn = HashedValue.getSHA256(propertyVal);
			}
		}catch (Exception e) {
			CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.uuidHashingError"));
		}
		return sn;
	}

	public String getUUIDForDocker() {
		String cmd[];
	    String dockerContainerID = defaultUUID;
	    int dockerPos, scopePos;
	    String machineID;
	    try {
			// Look for the 64-character container id in the cgroup entries
			for (int i=1; i<25; i++) {
				String command = "head -"+Integer.toString(i)+" /proc/self/cgroup|tail -1|cut -d/ -f3";
				cmd = new String[] { "/bin/sh", "-c", command };
				machineID = exec(cmd);
				if(machineID.trim().length() == 64) {
					dockerContainerID = machineID.trim();
					break;
				} else if(machineID.trim().length() > 64) {
					String dockerStr = "docker-";
					dockerPos = machineID.lastIndexOf(dockerStr);
					scopePos = machineID.lastIndexOf(".scope");
					if (dockerPos >=0 && scopePos > 0) {
						machineID = machineID.substring(dockerPos + dockerStr.length(), scopePos).trim();
						if (machineID.length() == 64) {
							dockerContainerID = machineID;
							break;
						}
					}
				}
			}
		}catch(Exception e) {
			return defaultUUID;
		}
	    try {
	        sn = HashedValue.getSHA256(dockerContainerID);
	    } catch (Exception e) {
	    	CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.uuidHashingError"));
	        return defaultUUID;
	    }
	    return sn;

	}
	
	public String getCloudUUID(String cloudType, String uuidFromServer){
	String sn = null;	
	// valueOf throws IllegalArgumentException for an unknown cloud type name; the call is outside
	// the try, so the exception reaches the caller.
	CloudType.valueOf(cloudType);		
		try {
	        sn = HashedValue.getSHA256(uuidFromServer);
	    } catch (Exception e) {
	    	CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.uuidHashingError"));
	    	sn = defaultUUID;
	    }
		return sn;
	}

}
