/*
 * Collects host facts used for licensing: operating system, processor count, whether the process
 * runs in a container, the server deployment type, and the instances listed in instances.xml. Most
 * results live in static fields shared by every SystemInfo object. The constructor fills OS, cores
 * and the container flag. setCFSystemInfo must be called separately to settle the deployment type
 * and scan the instance file. The container and VM checks are static helpers that probe files and
 * environment variables and log each step.
 */
package coldfusion.license;

import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.util.RB;
import coldfusion.util.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SystemInfo {

	/**
	 * This field is static, so each constructor call re-detects and overwrites it. It stays null
	 * when os.name matches none of the four prefixes.
	 */
	private static OperatingSystem operatingSystem;

	private static String osName;

	private static Integer numCores;

	private static Boolean isDocker;

	private static LicenseDeploymentType.DeploymentType deploymentType;

	/**
	 * It is null until setInstances or the setter runs.
	 */
	private static Boolean isMultiInstanceManager;

	/**
	 * This is the only per-object field, and setInstances replaces it with a new set on each call.
	 */
	private Set<Pair<String, String>> localInstancesSet;

	private static final String DEPLOYMENT_TYPE_PROPERTY_KEY = "DEPLOYMENT_TYPE";

	public Set<Pair<String, String>> getLocalInstancesSet() {
		return localInstancesSet;
	}

	public void setLocalInstancesSet(Set<Pair<String, String>> localInstancesSet) {
		this.localInstancesSet = localInstancesSet;
	}

	public static Boolean isIsDocker() {
		return isDocker;
	}

	public static Boolean getIsMultiInstanceManager() {
		return isMultiInstanceManager;
	}

	public static void setIsMultiInstanceManager(Boolean isMultiInstanceManager) {
		SystemInfo.isMultiInstanceManager = isMultiInstanceManager;
	}

	public String getOperatingSystem() {
		return operatingSystem.toString();
	}

	public int getNumCores() {
		return numCores;
	}

	public LicenseDeploymentType.DeploymentType getDeploymentType() {
		return deploymentType;
	}

	// Constructor
	public SystemInfo() {
		setOperatingSystem();
		setNumCores();
		setIsDocker();
	}

	// sets the deployment type and reads the configured instances
	public void setCFSystemInfo(String cfLib) {
		// Each call re-reads instances.xml from disk, after the deployment type is settled.
		setDeploymentType(cfLib);
		setInstances();
	}

	// detects the operating system from the os.name property
	private void setOperatingSystem() {
		// The value is upper-cased so the prefix tests ignore case; Mac OS X becomes MAC OS X and
		// matches MAC.
		osName = System.getProperty("os.name").toUpperCase();
		if (osName.startsWith("WINDOWS")) {
			operatingSystem = OperatingSystem.WINDOWS;
		} else if (osName.startsWith("MAC")) {
			operatingSystem = OperatingSystem.MACOSX;
		} else if (osName.startsWith("LINUX")) {
			operatingSystem = OperatingSystem.LINUX;
		} else if (osName.startsWith("SUNOS")) {
			operatingSystem = OperatingSystem.SOLARIS;
		}
	}

	public void setNumCores() {
		// This is the processor count available to the JVM, which may differ from the physical
		// core count.
		numCores = Runtime.getRuntime().availableProcessors();
		int numPhysicalCores = 0;
	}

	public void setDeploymentType(String cfLib) {
		// The first call caches the server's current type. A later call compares the cache with
		// the server's value and, when they differ, pushes the cached value back through the
		// two-argument overload, so the first-seen type is kept. cfLib is used only on that path.
		if (deploymentType == null) {
			deploymentType = LicenseDeploymentType.getServerDeploymentType();
		} else if (deploymentType != LicenseDeploymentType.getServerDeploymentType()) {
			setDeploymentType(cfLib, deploymentType);
		}
	}

	public void setDeploymentType(String cfLib, LicenseDeploymentType.DeploymentType depType) {
		// The server-side setting is updated first, then the cached copy.
		LicenseDeploymentType.setDeploymentType(cfLib, depType);
		deploymentType = depType;
	}

	public void setInstances() {

		localInstancesSet = new HashSet<>();

		Integer localInstances = 0;
		Integer remoteInstances = 0;
		boolean cfusionPresent = false;

		String rootPathString;
		// The file is looked up in a config folder beside the parent of CFService.getPath(), so
		// /a/b gives /a/config/instances.xml.
		Path rootPath = Paths.get(CFService.getPath()).getParent();
		rootPathString = rootPath + File.separator;
		Path instanceCfgPath = Paths.get(rootPathString + "config" + File.separator + "instances.xml");

		DocumentBuilder db = null;
		try {
			// xml factory to get the doc builder for parsing the
			// instances.xml file
			DocumentBuilderFactory dbf = XmlUtils.createSecureDocumentBuilderFactory();
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(instanceCfgPath.toString()));
			doc.getDocumentElement().normalize();
			// Each server element is one instance. A remote attribute equal to true in any case
			// counts it as remote; otherwise it counts as local unless the name check below
			// matched.
			NodeList nodeList = doc.getElementsByTagName("server");
			for (int count = 0; count < nodeList.getLength(); count++) {
				Node nNode = nodeList.item(count);
				// The flag is reset for each element so that one skipped entry does not cause the
				// next to be skipped.
				cfusionPresent = false;
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					try {
						if (eElement.getElementsByTagName("name").getLength() > 0) {
							Node cfusionNode = eElement.getElementsByTagName("name").item(0);
							if (cfusionNode != null && cfusionNode.getTextContent().trim().equalsIgnoreCase("cfusion")) {
								// CFusion local instance - skip
								cfusionPresent = true;
							}
						}
					} catch (Exception e) {
						// ignore if any exception
					}

					// Remote is tested first, so a remote entry counts as remote even when its
					// name matched the skip check.
					if (eElement.hasAttribute("remote") && (eElement.getAttribute("remote").equalsIgnoreCase("true"))) {
						remoteInstances++;
					} else if (cfusionPresent == false) {
						localInstances++;
						// Pairs hold the trimmed name and trimmed directory. A local entry without
						// a name is counted but not added. A missing directory element throws into
						// the outer catch, which ends the scan with what was gathered so far.
						Node instanceNameNode = eElement.getElementsByTagName("name").item(0);
						Node instanceDirNode = eElement.getElementsByTagName("directory").item(0);

						if (instanceNameNode != null) {
							localInstancesSet.add(new ImmutablePair<>(instanceNameNode.getTextContent().trim(),
									instanceDirNode.getTextContent().trim()));
						}
					}
				}
			}
		} catch (Exception e) {
			// A missing or unparsable file lands here with the counts as far as they got. With no
			// file both counts stay zero, so the flag below becomes false.
			CFLogs.LICENSINGDATA_LOG
					.debug(RB.getString(this, "LicenseDataLog.message.errorInstanceParsing"));
		}

		// Example: the skipped entry plus one remote entry gives remote 1 and local 0, so the flag
		// is true; the skipped entry alone gives false.
		if (remoteInstances > 0 || localInstances > 0) {
			setIsMultiInstanceManager(true);
		} else {
			setIsMultiInstanceManager(false);
		}
	}

	/**
	 * The result is cached in the static flag that isIsDocker and detectContainerPlatform read.
	 */
	public static void setIsDocker() {
		if (isRunningInsideDocker())
			isDocker = true;
		else
			isDocker = false;
	}

	/**
	 * A single positive check is enough. The result also includes the Fargate and Kubernetes
	 * checks, so true does not mean Docker alone.
	 */
	public static boolean isRunningInsideDocker() {
		boolean checkCgrpFile = false;
		boolean checkDockerenv = false;
		boolean checkMountInfo = false;
		NGLLogUtil.logDebug("isRunningInsideDocker called", false);
		// Check /proc/1/cgroup
		File cgrpFile = new File("/proc/1/cgroup");
		if (cgrpFile.exists()) {
			NGLLogUtil.logDebug("cgroup exists", false);
			try (BufferedReader br = new BufferedReader(new FileReader(cgrpFile))) {
				String line;
				while ((line = br.readLine()) != null) {
					NGLLogUtil.logDebug("cggroup line " + line, false);
					// Each line gets a case-insensitive substring test, and the first match stops
					// reading.
					if (line.toLowerCase().contains("docker".toLowerCase())) {
						checkCgrpFile = true;
						break;
					}
				}
			} catch (IOException e) {
				// A read error leaves this check false and moves on to the next check.
				NGLLogUtil.logError(e);
			}
		}

		// check mountinfo file
		File mountInfoFile = new File("/proc/self/mountinfo");
		if (mountInfoFile.exists()) {
			NGLLogUtil.logDebug("mountinfo exists", false);
			try (BufferedReader br = new BufferedReader(new FileReader(mountInfoFile))) {
				String line;

				while ((line = br.readLine()) != null) {
					NGLLogUtil.logDebug("mountinfo line " + line, false);

					if (line.contains("/var/lib/containers/storage/overlay")) {
						// container overlay storage detected
						checkMountInfo = true;
						break;
					}
				}
			} catch (IOException e) {
				NGLLogUtil.logError(e);
			}
		}

		// Check for presence of /.dockerenv file
		try {
			if (new File("/.dockerenv").exists()) {
				checkDockerenv = true;
			}
		} catch (Exception e) {
			checkDockerenv = false;
		}

		// Check DOCKER_CONTAINER environment variable
		String dockerEnvVar = System.getenv("DOCKER_CONTAINER");
		// Only the exact value true, in any case, counts; an unset or different value gives false.
		boolean checkDockerContainerSystemEnv = dockerEnvVar != null
				&& dockerEnvVar.equalsIgnoreCase("true"); 

		// Combine results of all checks
		boolean isDocker = checkCgrpFile || checkDockerenv || checkDockerContainerSystemEnv || checkMountInfo
				|| isAWSFargate() || (isRunningInKubernetes());
		NGLLogUtil.logDebug("Is docker " + isDocker, false);
		return isDocker;
	}
	
	
	/**
	 * The cached flag is unboxed here, so setIsDocker, which the constructor runs, must have run
	 * first. Because that flag already includes the Fargate and Kubernetes checks, a true flag
	 * returns Docker, and the later branches are reached only when it is false.
	 */
	public static String detectContainerPlatform() {
        if (isIsDocker()) {
            return "Docker";
        } else if (isAWSFargate()) {
            return "AWS Fargate";
        } else if (isRunningInKubernetes()) {
            return "Kubernetes";
        } else {
            return "Unknown";
        }
    }

	 /**
	  * Returns true if the execution-environment variable contains FARGATE (case-sensitive), or if
	  * the ECS metadata file exists on a host that does not look like EC2.
	  */
	 public static boolean isAWSFargate() {
	        String awsExecutionEnv = System.getenv("AWS_EXECUTION_ENV");
	        NGLLogUtil.logDebug("awsExecutionEnv : " + awsExecutionEnv, false);
	        boolean isMetadataFilePresent = new File("/var/run/secrets/ecs/container_metadata_file").exists();
	        NGLLogUtil.logDebug("isMetadataFilePresent : " + isMetadataFilePresent, false);
	       
	        if (awsExecutionEnv != null && awsExecutionEnv.contains("FARGATE")) {
	        	return true;
	        }
	        if (isMetadataFilePresent && !isEC2Instance()) {
	        	return true;
	        }
	        return false;
	    }
	    
	    /**
	     * The existence of either path counts as EC2; file contents are not read.
	     */
	    private static boolean isEC2Instance() {
		    boolean isEC2Instance = new File("/sys/devices/virtual/dmi/id").exists() || new File("/etc/ec2_version").exists();
		    NGLLogUtil.logDebug("isEC2Instance : " + isEC2Instance, false);		    
		    return isEC2Instance;
		}
	 
	 private static boolean isRunningInKubernetes() {
		 
		 String kubernetesServiceHost = System.getenv("KUBERNETES_SERVICE_HOST");
		 boolean isRunningInKubernetes = false;
		 if(new File("/etc/kubernetes/manifest").exists() || new File("/var/run/secrets/kubernetes.io/serviceaccount/token").exists()) {
			 isRunningInKubernetes = true;
		 }
		 // The variable's presence alone counts, even with an empty value.
		 isRunningInKubernetes = isRunningInKubernetes || kubernetesServiceHost != null;
		 NGLLogUtil.logDebug("isRunningInKubernetes : " + isRunningInKubernetes, false);		 
		 return isRunningInKubernetes;
	    }

	/**
	 * Returns true when either system property is set or either file exists; all four are presence
	 * checks only.
	 */
	public static boolean detectVirtualMachine() {
        return isSystemPropertySet("java.vm.vendor") ||
                isSystemPropertySet("java.vendor.url") ||
                isFilePresent("/sys/class/dmi/id/product_name") ||
                isFilePresent("/proc/scsi/scsi");
    }

    private static boolean isSystemPropertySet(String propertyName) {
        return System.getProperty(propertyName) != null;
    }

    private static boolean isFilePresent(String filePath) {
        return new File(filePath).exists();
    }

}
