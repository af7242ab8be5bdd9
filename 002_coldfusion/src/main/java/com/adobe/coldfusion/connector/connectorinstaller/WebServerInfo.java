/*
 * Collects and validates the settings for installing a web-server connector: the target web
 * server, its configuration directory or IIS site, binary and script paths, instance and cluster
 * names, URL mappings and connection-pool tuning. A static initializer derives a platform string
 * once from the JVM's OS properties. That string decides which web servers getSupportedWebServers
 * offers, whether setWebServer accepts a code, and which prebuilt connector folder getResourcePath
 * names. The no-argument constructor fills the defaults and overlays the tiered pool sizes from a
 * config.properties file beside the jar. The two-argument constructor then calls setWebServer
 * before setWebServerDirectory, because the directory check branches on the web server code
 * already stored.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * hold information about the web server
 * 
 */
public final class WebServerInfo {
	/**
	 * Canonical web server code ("IIS", "Apache" or "Nginx" once setWebServer succeeds); starts as
	 * CIConstants.UNKNOWN_VALUE. Read by getUseIISFilter, dump, formatWebServerDir and
	 * getResourcePath.
	 */
	private String   webServer;
	/**
	 * For IIS this holds a site metabase key, the site name as given, or the all-sites tag. For
	 * other servers it holds the path of an existing directory as returned by FileUtils.getPath.
	 */
	private String   webServerDir;

	private boolean  useIISFilter;
	private boolean  isFilterPrefix;

	private String   apacheBinPath;
	private String   apacheScriptPath;
	private String   nginxBinPath;

	private String   hostname;
	private String   instancename;
	/**
	 * Shared by all instances: the name of the directory two levels above the jar directory, used
	 * as the fallback when setInstancename receives a blank name.
	 */
	private static String runnningInstanceName;
	private String   clustername;
	/**
	 * Null until setClusterMap is called; no default is created.
	 */
	private Map clusterMap;
	private File     appServerWebServerDir;
	/**
	 * Web-server URL patterns routed to the connector, filled once by the constructor and handed
	 * out by getDefaultCFMappings.
	 */
	private Vector   defaultCfmxMapVector;
	private boolean  isApialloc;
	private boolean  isColdFusion;
	private boolean  isApacheApxs;
	private boolean  isWS32;
	private String	 allowedIPs;
	
	private boolean isForcedExtract;
	private boolean isWindowsComponentsInstalled;
	private String  apacheNTServiceName;
	private boolean refresh;

	/**
	 * These three are read once when the class loads, so later changes to the system properties
	 * are not seen by platform detection or isWindows.
	 */
	private static String osArch = System.getProperty ("os.arch");
	private static String osName = System.getProperty ("os.name");
	private static String osVersion = System.getProperty ("os.version");

	/**
	 * Platform key such as "intel-linux64". It stays CIConstants.UNKNOWN_VALUE when no branch of
	 * the static initializer matches, and then getSupportedWebServers returns an empty list.
	 */
	private static String platform;
	/**
	 * Compared against "bitness32" in getResourcePath; any other value, including the empty
	 * default, selects the folder for the detected platform.
	 */
	private String bitnessValue;
	private String cfscripts_path;
	private Vector defaultBlockedURLs;
	private Vector defaultRestrictionURLs;
	private boolean isVerboseEnable;
	/**
	 * The default of 60 applies until setWorkerFileReloadInterval is called; the constructor does
	 * not touch it.
	 */
	private int workerFileReloadInterval = 60;
	private int highConnectionPoolSize;
	private int highConnectionTimeout;
	private int highReuseConnections;
	private int mediumConnectionPoolSize;
	private int mediumConnectionTimeout;
	private int mediumReuseConnections;
	private int lowReuseConnections;
	private int lowConnectionTimeout;
	private int lowConnectionPoolSize;
	private int connectionPoolSize;
	private int connectionTimeout;
	private int reuseConnections;
	private boolean setEnableBuffer;
	private String websiteLoad;
	private int heartBeatInterval;
	private int heartbeatLimit;
	private boolean setSkipCustomErros;
	private boolean isWebServiceON;
	private String apacheVirtualHost;
	private String port;

	
	//perform initialization
	static {
		// Example: a jar directory of /opt/srv/inst1/x/lib has parent /opt/srv/inst1/x and
		// grandparent /opt/srv/inst1, giving the name "inst1".
		runnningInstanceName = new File(CIUtil.getJarDir()).getParentFile().getParentFile().getName();
		platform = CIConstants.UNKNOWN_VALUE;
		//
		// Determine the platform from the OS architecture and name
		//
		if (platform.equalsIgnoreCase(CIConstants.UNKNOWN_VALUE)) {
			// The "64" test comes first, so an arch of "x86_64" or "amd64" lands here rather than
			// in the "86" branch below. An arch containing 64 on an OS other than Windows, Linux
			// or Mac OS X leaves the platform unknown. Windows is recognised by the backslash file
			// separator rather than by os.name.
			if((-1 != osArch.indexOf("64"))){  // in case of x64			
				if (File.separatorChar == '\\') {
					platform = "intel-win64";
				} else if (osName.equalsIgnoreCase("Linux")) {
					platform = "intel-linux64";
				} else if (osName.equalsIgnoreCase("Mac OS X")) {
					platform = "intel-macosx64";	
				}					
			}
			else if (osArch.indexOf("86") != -1 ) {
				if (File.separatorChar == '\\') {
					platform = "intel-win";				
				} else if (osName.equalsIgnoreCase("Linux")) {
					platform = "intel-linux";
				} else if (osName.equalsIgnoreCase("Mac OS X")) {
					platform = "intel-macosx";	
				}	
				
			} else if (osArch.equals("sparc")) {
				if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS")) {
					platform = "sparc-solaris";
				}
			}else if (osArch.equals("sparcv9")) {
				if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS")) {
					platform = "sparc-solaris64";
				}
			}else if (osArch.toUpperCase().startsWith("PA-RISC") ||
				osArch.toUpperCase().startsWith("PA_RISC")) {
				if (osName.equalsIgnoreCase("HP-UX")) {
					platform = "pa_risc-hpux";
				}
			} else if (osArch.equals("alpha")) {
					platform = "alpha-osf1";
			} else if (osName.equalsIgnoreCase("aix")) {
					platform = "ppc-aix";
			} else if (osName.equalsIgnoreCase("Mac OS X")) {
					platform = "ppc-macosx";
			} 
		}

		// Logging happens only when the Trace.ci switch is on at class load.
		if (Trace.ci) {
			Trace.trace("os.name: " + osName);
			Trace.trace("os.version: " + osVersion);
			Trace.trace("os.arch: " + osArch);
			Trace.trace("platform: " + platform);
		}
	}
	
	/**
	 * constructor
	 */
	public WebServerInfo() {
		// Every default is set before any file is read; the tiered pool values below can still be
		// replaced from config.properties.
		webServer    = CIConstants.UNKNOWN_VALUE;
		webServerDir = CIConstants.UNKNOWN_VALUE;
		cfscripts_path ="";

		defaultCfmxMapVector = new Vector(); 		
		defaultCfmxMapVector.add( "/cfformgateway/*");
		defaultCfmxMapVector.add( "/CFFormGateway/*");
		defaultCfmxMapVector.add( "/flex2gateway/*");
		defaultCfmxMapVector.add( "/flex2gateway");
		defaultCfmxMapVector.add( "/cffileservlet/*");
		defaultCfmxMapVector.add( "/CFFileServlet/*");
		defaultCfmxMapVector.add( "/cfform-internal/*");
		defaultCfmxMapVector.add( "/flashservices/gateway/*");
		defaultCfmxMapVector.add( "/flex-internal/*");
		defaultCfmxMapVector.add( "/rest/*");
		defaultCfmxMapVector.add( "/restapps/*");
		defaultCfmxMapVector.add( "/connector");
		defaultCfmxMapVector.add( "/cfapiresources/*");
		defaultCfmxMapVector.add( "/*.mxml");
		defaultCfmxMapVector.add( "/*.as");
		defaultCfmxMapVector.add( "/*.cfm");
		defaultCfmxMapVector.add( "/*.CFM");
		defaultCfmxMapVector.add( "/*.Cfm");		
		defaultCfmxMapVector.add( "/*.cfm/*");
		defaultCfmxMapVector.add( "/*.CFM/*");
		defaultCfmxMapVector.add( "/*.Cfm/*");
		defaultCfmxMapVector.add( "/*.swc");
		defaultCfmxMapVector.add( "/*.cfml");
		defaultCfmxMapVector.add( "/*.CFML");
		defaultCfmxMapVector.add( "/*.Cfml");
		defaultCfmxMapVector.add( "/*.cfml/*");
		defaultCfmxMapVector.add( "/*.CFML/*");
		defaultCfmxMapVector.add( "/*.Cfml/*");
		defaultCfmxMapVector.add( "/*.cfc");
		defaultCfmxMapVector.add( "/*.CFC");
		defaultCfmxMapVector.add( "/*.Cfc");
		defaultCfmxMapVector.add( "/*.cfc/*");
		defaultCfmxMapVector.add( "/*.CFC/*");
		defaultCfmxMapVector.add( "/*.Cfc/*");
		defaultCfmxMapVector.add( "/*.cfr");
		defaultCfmxMapVector.add( "/*.CFR");
		defaultCfmxMapVector.add( "/*.Cfr");		
		defaultCfmxMapVector.add( "/*.cfswf");
		defaultCfmxMapVector.add( "/*.CFSWF");
		defaultCfmxMapVector.add( "/*.Cfswf");
		defaultCfmxMapVector.add( "/*.sws");
    	defaultCfmxMapVector.add( "/*.jsp" );	
		defaultCfmxMapVector.add( "/*.hbmxml" );		
		
		
		// Two separate lists: defaultBlockedURLs holds the patterns returned by
		// getDefaultBlockedURLs, and defaultRestrictionURLs holds those returned by
		// getDefaultURLRestriction.
		defaultBlockedURLs= new Vector();
		defaultBlockedURLs.add("/CFIDE*");
		defaultRestrictionURLs= new Vector();
		defaultRestrictionURLs.add("*/CFIDE/main/ide.cfm");
		defaultRestrictionURLs.add("*/CFIDE/adminapi/*");
		defaultRestrictionURLs.add("*/CFIDE/administrator/*");
		defaultRestrictionURLs.add("*/CFIDE/componentutils/*");
		defaultRestrictionURLs.add("*/CFIDE/wizards/*");
		defaultRestrictionURLs.add("*/CFIDE/ServerManager/*");
		useIISFilter = true;
		isFilterPrefix = true;
		isApacheApxs     = false;
		apacheBinPath = "";
		apacheScriptPath = "";
		apacheNTServiceName = "";
		nginxBinPath = "";

		// Nothing in this class changes isColdFusion after this, so isForcedExtract() reports true
		// for every instance.
		isColdFusion = true;
		isForcedExtract = false;
		
		hostname = "";
		// Computed the same way as the static runnningInstanceName, so a new object starts with
		// the same instance name that a blank setInstancename would restore.
		instancename = new File(CIUtil.getJarDir()).getParentFile().getParentFile().getName();
		clustername = "";
		port = "80";
		refresh = false;
		isVerboseEnable = false;
		setEnableBuffer=true;
		setSkipCustomErros = false;
		bitnessValue = "";
		// "*" is the default allowed-IP value; setAllowedIPs replaces the string as given, without
		// parsing.
		allowedIPs = "*";
		//Normal Connection Pool tuning attributes
		int reuseConnectionsInt=250;
		int connectionTimeoutInt=60;
		int connectionPoolSizeInt=500;
		int highReuseConnectionsInt=400;
		int highConnectionTimeoutInt=60;
		int highConnectionPoolSizeInt=800;
		int mediumReuseConnectionsInt=250;
		int mediumConnectionTimeoutInt=60;
		int mediumConnectionPoolSizeInt=500;
		int lowReuseConnectionsInt=150;
		int lowConnectionTimeoutInt=60;
		int lowConnectionPoolSizeInt=300;
		this.websiteLoad = "Medium";
		this.heartBeatInterval = 30;
		this.heartbeatLimit = 90;
		this.isWebServiceON=true;
				Properties prop = new Properties();
				InputStream input = null;
				String filename = "config.properties";
				try {
					// This is the location of this class's own code source. config.properties is
					// read only when that location ends in wsconfig.jar; otherwise prop stays
					// empty and every lookup below returns its default.
					String path = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
					
					if (path.endsWith("wsconfig.jar")) {
						File file = new File(path); 
						// Example: a code path of /opt/srv/lib/wsconfig.jar yields
						// /opt/srv/lib/config.properties.
						filename = file.getParent()+File.separator+filename;
						input = new FileInputStream(filename);
						// load a properties file                        
                        prop.load(input);                        
					}  
				} catch (Exception e) {
					System.err.println("Error occured: " +e.getMessage());
				} finally {
					// The stream is closed whether or not loading succeeded, and a close failure
					// is ignored so it cannot abort construction.
					try {
						if(input != null) {
							input.close();
						}						
					} catch (Exception e) {}
				}                    
				
                // Each lookup passes the built-in value as a string default, and convertToInteger
                // falls back to that same value, so a missing key and a non-numeric value both
                // keep it. Example: iis.connectionpool.high=abc leaves 800, while
                // iis.connectionpool.high=1000 gives 1000.
                String tempHighConnectionPoolSizeInt = prop.getProperty("iis.connectionpool.high", highConnectionPoolSizeInt +"");
                highConnectionPoolSizeInt = convertToInteger(tempHighConnectionPoolSizeInt,highConnectionPoolSizeInt);
               
                String tempHighConnectionTimeoutInt = prop.getProperty("iis.connectionpooltimeout.high", highConnectionTimeoutInt +"");
                highConnectionTimeoutInt = convertToInteger(tempHighConnectionTimeoutInt,highConnectionTimeoutInt);
                
                String tempHighReuseConnectionsInt = prop.getProperty("iis.maxreuse.high", highReuseConnectionsInt +"");
                highReuseConnectionsInt = convertToInteger(tempHighReuseConnectionsInt,highReuseConnectionsInt);
                
                String tempMediumConnectionPoolSizeInt = prop.getProperty("iis.connectionpool.medium", mediumConnectionPoolSizeInt +"");
                mediumConnectionPoolSizeInt = convertToInteger(tempMediumConnectionPoolSizeInt,mediumConnectionPoolSizeInt);
               
                String tempMediumConnectionTimeoutInt = prop.getProperty("iis.connectionpooltimeout.medium", mediumConnectionTimeoutInt +"");
                mediumConnectionTimeoutInt = convertToInteger(tempMediumConnectionTimeoutInt,mediumConnectionTimeoutInt);
                
                String tempMediumReuseConnectionsInt = prop.getProperty("iis.maxreuse.medium", mediumReuseConnectionsInt +"");
                mediumReuseConnectionsInt = convertToInteger(tempMediumReuseConnectionsInt,mediumReuseConnectionsInt);
                
                String tempLowConnectionPoolSizeInt = prop.getProperty("iis.connectionpool.low", lowConnectionPoolSizeInt +"");
                lowConnectionPoolSizeInt = convertToInteger(tempLowConnectionPoolSizeInt,lowConnectionPoolSizeInt);
                
                String tempLowConnectionTimeoutInt = prop.getProperty("iis.connectionpooltimeout.low", lowConnectionTimeoutInt +"");
                lowConnectionTimeoutInt = convertToInteger(tempLowConnectionTimeoutInt,lowConnectionTimeoutInt);
                
                String tempLowReuseConnectionsInt = prop.getProperty("iis.maxreuse.low", lowReuseConnectionsInt +"");
                lowReuseConnectionsInt = convertToInteger(tempLowReuseConnectionsInt,lowReuseConnectionsInt);
                
                
              
		// The local values are copied to fields only here, after all overrides are applied.
		reuseConnections = reuseConnectionsInt;
		connectionTimeout = connectionTimeoutInt;
		connectionPoolSize = connectionPoolSizeInt;
		highConnectionPoolSize = highConnectionPoolSizeInt;
		highConnectionTimeout = highConnectionTimeoutInt;
		highReuseConnections = highReuseConnectionsInt;
		mediumReuseConnections = mediumReuseConnectionsInt;
		mediumConnectionTimeout = mediumConnectionTimeoutInt;
		mediumConnectionPoolSize = mediumConnectionPoolSizeInt;
		lowReuseConnections = lowReuseConnectionsInt;
		lowConnectionTimeout = lowConnectionTimeoutInt;
		lowConnectionPoolSize = lowConnectionPoolSizeInt;		
	}
	
	/**
	 * Parses the string as a decimal int. On NumberFormatException, for example with "", "12a" or
	 * a value beyond the int range, it returns the supplied fallback instead. No range check is
	 * made, so "-5" is accepted.
	 */
	private int convertToInteger(String tempConnectionPoolSizeInt, int connectionPoolSizeInt) {
		int returnValue = connectionPoolSizeInt;
		try{
			returnValue = Integer.parseInt(tempConnectionPoolSizeInt);
		}
    	catch(NumberFormatException nfe){
    		//keep the default value
    	}
		return returnValue;
	}

	/**
	 * constructor
	 * @param wsCode code that identifies the web server
	 * @param wsDir the web server directory
	 */
	public WebServerInfo(String wsCode, String wsDir) 
		throws ConnectorInstallerException
	{
		// Defaults must be set first. setWebServer then stores the code and must precede
		// setWebServerDirectory, whose IIS branch reads webServer. A null wsDir skips the
		// directory step and leaves webServerDir unknown.
		this();
	
		setWebServer(wsCode);

		if(wsDir!=null)
			setWebServerDirectory(wsDir);
	}
	
	/**
	 * Builds its own list of bare extensions, independent of the defaultCfmxMapVector field, and
	 * joins them, so the result is ".cfm,.cfml,.cfc,.cfr,.cfswf,.hbmxml".
	 */
	public String getAllMappings() {
		Vector defaultCfmxMapVector = new Vector(); 
		defaultCfmxMapVector.add( ".cfm");
		defaultCfmxMapVector.add( ".cfml");
		defaultCfmxMapVector.add( ".cfc");
		defaultCfmxMapVector.add( ".cfr");
		defaultCfmxMapVector.add( ".cfswf");
		defaultCfmxMapVector.add( ".hbmxml" );		
		return vectorToString(defaultCfmxMapVector ,",");
	}
	/**
	 * get blocked URLs
	 * @return blocked URLs
	 */
	public Vector getDefaultBlockedURLs() {
		// Returns the field itself, so a caller's changes to the vector are seen by later callers;
		// the same holds for getDefaultURLRestriction and getDefaultCFMappings.
		return defaultBlockedURLs;
	}
	/**
	 * get URLs that are to be protected
	 * @return URLs to be protected
	 */
	public Vector getDefaultURLRestriction() {
		return defaultRestrictionURLs;
	}
	/**
	 * dump contents
	 * @param full true/false
	 */
	public void dump(boolean full) {
		// Writes nothing unless Trace.ci is on. With full set it adds the apialloc and extract
		// flags, then the details of the current server: the filter flag for IIS, and binary paths
		// for Apache or Nginx only when not on a backslash-separator system.
		if (Trace.ci) {
			Trace.trace("web server: " + getWebServer());
			Trace.trace("web server directory: " + getWebServerDir());
		
			if (full) {
				Trace.trace("apialloc: " + isApialloc);	
				Trace.trace("force resource extract from jar: " + isForcedExtract());


				if (webServer.equals("IIS")) {
					Trace.trace("use ISAPI filter: " + getUseIISFilter());
				} else if (webServer.equals("Apache") ) {
					if (File.separatorChar != '\\') {
						Trace.trace("Apache binary: " + getApacheBinPath());
						Trace.trace("Apache control script: " + getApacheScriptPath());
						Trace.trace("Apache apxs: " + getApacheApxs());						
					}
				} else if (webServer.equals("Nginx")) {
					if (File.separatorChar != '\\') {
						Trace.trace("Nginx binary: " + getNginxBinPath());						
					}
				}
			 }
		}
	}
	
	/**
	 * Matches on os.name: the three listed names, or any name starting "Windows " except those
	 * starting "Windows 9". Example: "Windows 10" gives true and "Windows 98" gives false.
	 * getSupportedWebServers uses this to gate IIS and Apache on Windows platforms.
	 */
	public boolean isWindows() {
		if (osName.equals("Windows NT")
			|| osName.equals("Windows 2000") 
			|| osName.equals("Windows XP")
		) {
			return true;
		} else if (osName.startsWith("Windows ") && !osName.startsWith("Windows 9")) {			
			return true;			
		} else {
			return false;
		}
	}

	/**
	 *
	 * @return refresh
	 */	
	 public boolean isRefresh() {
		return refresh;
	}
	/**
	 *
	 * @param refresh
	 */	
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
	/**
	 *
	 * @return hostname
	 */	
	public String getHostName() {
		return hostname;
	}
	/**
	 *
	 * @return instancename
	 */		public String getInstancename() {
		return instancename;
	}

	/**
	 *
	 * @param name
	 */ public void setInstancename(String name) {
		// A blank or all-space name restores the instance name derived from the jar location;
		// otherwise CIUtil.unquotePath removes surrounding quotes before the name is stored.
		String instanceName=name.trim();
		if(instanceName.equals("")) {
			instancename = runnningInstanceName;
			return;
		}
		instanceName = CIUtil.unquotePath(instanceName);
		instancename = instanceName;
	}

	/**
	 *
	 * @return clustername
	 */		public String getClustername() {
		return clustername;
	}
	/**
	 *
	 * @param cName
	 */ public void setClustername(String cName) {
		 // A blank cluster name clears the cluster, so the instance is configured.
		 String clusterName=cName.trim();
		// Unquoting is skipped for the empty string, which is stored as is.
		if(clusterName.length() != 0)
			clusterName = CIUtil.unquotePath(clusterName);
		clustername = clusterName;
	}

	/**
	 *
	 * @return clusterMap
	 */		public Map getClusterMap() {
		return clusterMap;
	}
	/**
	 *
	 * @param cMap
	 */ public void setClusterMap(Map cMap) {	
		clusterMap = cMap;
	}
	
	/**
	 *
	 * @return cfscripts servlet path
	 */		
	public String getCfscriptsPath() {
		return cfscripts_path;
	}
	/**
	 *
	 * @param cfscriptsPath
	 */ 
	public void setCfscriptsPath(String cfscriptsPath) {
		cfscripts_path = cfscriptsPath;
	}	
	
	/**
	 *
	 * @param hName
	 */ public void setHostname(String hName) {
		hostname=hName;
	}
	/**
	 * get the name of the running OS
	 * @return OS name
	 */
	public String getOSName() {
		return osName;
	}

	/**
	 * get the version of the running OS
	 * @return OS version
	 */
	public String getOSVersion() {
		return osVersion;
	}
	
	/**
	 * get the platform of the running OS
	 * @return platform
	 */
	public String getPlatform() {
		return platform;
	}

	/**
	 * Static value, the same for every instance and unaffected by setInstancename.
	 */
	public String getRunningInstanceName() {
		return runnningInstanceName;
	}

	/**
	 * get web server
	 * @return web server code
	 */
	public String getWebServer() {
		return webServer;
	}
	
	/**
	 * get web server installation directory
	 * @return web server directory
	 */
	public String getWebServerDir() {
		return webServerDir;
	}

	public String getAllowedIPs() {
		return allowedIPs;
	}

	public void setAllowedIPs(String ips) {
		allowedIPs = ips;
	}

	public String getBitnessValue() {
		return bitnessValue;
	}

	public void setBitnessValue(String value) {
		bitnessValue = value;
	}

	/**
	 * get format web server directory
	 * @return formatted webserver dir
	 */
	public String  formatWebServerDir() {
		// For IIS, the stored metabase key is turned back into a site name through
		// IISWebSites.getSiteName, unless the stored value is the all-sites tag, which is returned
		// unquoted. For other servers the canonical directory path is returned. Both converted
		// forms pass through CIUtil.quotePath.
		String wsDir;
		
		try {
			if (getWebServer().equals("IIS")) {
				// check if WS dir is already in WebsiteName format
	
				wsDir = getWebServerDir();
				if (!wsDir.equals(RB.getString(this, "CI.IISAllIndividulyGuiTag"))){
					wsDir = CIUtil.
						quotePath(IISWebSites.getSiteName(getWebServerDir()));
				}
			
			}
			else {
				wsDir = CIUtil.quotePath(
						(new File(getWebServerDir()).
						 getCanonicalPath())
				   );					
			}
		}
		catch (Exception e)	{
			// Any failure, including a lookup error or an unresolvable path, yields
			// CIConstants.UNKNOWN_VALUE rather than an exception.
			wsDir = CIConstants.UNKNOWN_VALUE;
		}

		return wsDir;
	}
		
	/**
	 * get web server installation directory
	 * @return web server directory on application server
	 */
	public File getAppServerWebServerDir() {
		return appServerWebServerDir;
	}
	
	/**
	 * get default CFMX mappings
	 * @return default CFMX mappings
	 */
	public Vector getDefaultCFMappings() {
		return defaultCfmxMapVector;
	}
	
	/**
	 * get all Connector supported web servers for the running operating system
	 * @return Connector supported web servers
	 */
	public Vector getSupportedWebServers() {
		// Returns display names, not codes, so callers compare it with getWebServerDisplay output.
		// Example: on "intel-linux64" the list is Apache and Nginx. On "intel-win64" it is IIS and
		// Apache only if isWindows() holds, and empty otherwise. An unknown platform gives an
		// empty list.
		Vector list = new Vector();
		if (platform.equals("intel-win") || platform.equals("intel-win64")){

			if (isWindows())
			{
				list.addElement("Internet Information Server (IIS)");
				list.addElement("Apache");
			}
		
		} else if (platform.equals("intel-linux") || platform.equals("intel-linux64")) {
			list.addElement("Apache");
			list.addElement("Nginx");

		} else if (platform.equals("sparc-solaris")) {
			list.addElement("Apache");
		} else if (platform.equals("sparc-solaris64")) {
			list.addElement("Apache");	
			list.addElement("Nginx");
		} else if (platform.equals("pa_risc-hpux")) {
			list.addElement("Apache");
		} else if (platform.equals("alpha-osf1")) {
			list.addElement("Apache");
		} else if (platform.equals("ppc-aix")) {
			list.addElement("Apache");
		} else if (platform.equals("ppc-macosx")) {
			list.addElement("Apache");
		} else if (platform.equals("intel-macosx") || platform.equals("intel-macosx64")) {
			list.addElement("Apache");
		} 

		return list;
	}

	/**
	 * is a web server supported
	 * @return true/false
	 */		
	public boolean isSupportedWebServer(String wsCode) {
		// The code is mapped to its display name first, so the check is case-insensitive. "SunJWS"
		// maps to "sunJWS", which no platform lists, so it always returns false; an unknown code
		// maps to UNKNOWN_VALUE, which is also absent.
		String displayName = getWebServerDisplay(wsCode);
		return (getSupportedWebServers().contains(displayName)) ? true : false;
	}

	/**
	 * get the webserver display name
	 * @param wsCode web server code
	 * @return web server display name
	 */
	public String getWebServerDisplay(String wsCode) {
		if (wsCode.equalsIgnoreCase("IIS")){
			return "Internet Information Server (IIS)";
		} else if (wsCode.equalsIgnoreCase("Apache")){
			return "Apache";
		} else if (wsCode.equalsIgnoreCase("SunJWS")){
			return "sunJWS";
		} else if (wsCode.equalsIgnoreCase("Nginx")){
			return "Nginx";
		} else {
			return CIConstants.UNKNOWN_VALUE;
		}
	}
	/**
	 * get the webserver display name from the current webserver setting
	 * @return web server display name
	 */
	public String getWebServerDisplay() {
		return getWebServerDisplay(getWebServer());
	}
	/**
	 * get the webserver code
	 * @param displayName drop down list entry
	 * @return web server code
	 */
	public String getSelectedWebServer(Object displayName) {
		// Inverse of getWebServerDisplay, but compared with equals, so the display name must match
		// exactly, including case; anything else gives UNKNOWN_VALUE.
		if (displayName.equals("Internet Information Server (IIS)")){
			return "IIS";
		} else if (displayName.equals("Apache")){
			return "Apache";
		} else if (displayName.equals("sunJWS")){
			return "SunJWS";
		} else if (displayName.equals("Nginx")){
			return "Nginx";
		} else {
			return CIConstants.UNKNOWN_VALUE;
		}
	}
	
	/**
	 * set web server
	 * @param ws web server
	 */
	public void setWebServer(String ws) throws ConnectorInstallerException {
		// Only the three codes IIS, Apache and Nginx are accepted, in any case, and they are
		// stored in canonical spelling; SunJWS and all others are rejected as not supported.
		if(ws.length() == 0) {
			throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.NoWS"));
		}
		else if("IIS".equalsIgnoreCase(ws)) {
			webServer = "IIS";
		} else if ("Apache".equalsIgnoreCase(ws)) {
			webServer = "Apache";
		} else if ("Nginx".equalsIgnoreCase(ws)) {
			webServer = "Nginx";
		} else if(ws.length() == 0) {
			throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.NoWS"));
		} else {
			throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.WSNotSupported", ws));				
		}
		
		// This runs after webServer has been assigned. When the code is valid but not offered on
		// this platform, the exception is thrown with the field already holding the new code.
		if (!isSupportedWebServer(ws)) {
			throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.WSNotSupportedOnOS", ws, osName));			
		}
	}
	
	/**
	 * set web server installation directory
	 * @param wsDir directory
	 */
	public void setWebServerDirectory(String wsDir) throws ConnectorInstallerException {
		// Null or empty input fails, with the message chosen by the web server already set.
		if (wsDir == null || wsDir.length() == 0) {
			if(webServer.equalsIgnoreCase("IIS")) {
				throw new ConnectorInstallerException(  RB.getString(this, "ConnectorInstaller.NoIISWebSite")); 
			}else {
				throw new ConnectorInstallerException(  RB.getString(this, "ConnectorInstaller.NoConfigDir")); 
			}
		} else {	

			// One pair of enclosing double quotes is removed, and the length check leaves a bare
			// pair of quotes as is. Example: /etc/httpd wrapped in quotes becomes /etc/httpd.
			if(wsDir.startsWith("\"") && wsDir.endsWith("\"") && wsDir.length()>2){
				wsDir = wsDir.substring(1,wsDir.length()-1);			
			}
				
			// for IIS we need the site metabase key
			if (webServer.equals("IIS")) {
				// check to see if the canonical name has been used
				if(wsDir.equals(RB.getString(this, "CI.IISAllIndividulyGuiTag"))){
					webServerDir = wsDir;
				}
				else
				{		
					try {				
							// First treats the value as a site name and stores its metabase key.
							webServerDir = IISWebSites.getSiteMetabaseKey(wsDir);
					}
					catch(ConnectorInstallerException cie) {
						// The result of getSiteName is not kept. If that call throws, its
						// exception leaves this method and webServerDir is unchanged; otherwise
						// the value is stored as given.
						IISWebSites.getSiteName(wsDir);
									
						//
						// The value is a web site name rather than a metabase key;
						// fall back to using it as is
						//
						webServerDir = wsDir;
					}
				}
			} else {
		
				// for all other web servers we need the directory
				if (File.separatorChar == '\\') {
					// On Windows, any quote left inside the path is turned into a backslash.
					// Example: C:\conf" becomes C:\conf\.
					if (wsDir.indexOf('"') != -1 ){
						wsDir = wsDir.replace('"', '\\');
					}
				}			

				File dir = new File(wsDir);
				// Only an existing directory is accepted; a file or a missing path raises
				// DirNotFound naming the processed path.
				if (dir.isDirectory()) {
					webServerDir = FileUtils.getPath(dir); 
				} else {
					throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.DirNotFound", wsDir));
				}
			}
		} 
	}
	
	/**
	 * set web server installation directory on application server
	 * @param dir directory on application server
	 */
	public void setAppServerWebServerDir(File dir) {
		appServerWebServerDir = dir;
	}
	
	 /**
	  * Both overloads take the connector folder from the stored webServer field.
	  */
	 String getResourcePath() throws Exception {
		return getResourcePath(webServer);
	}
	 
	 String getResourcePath(String ws) throws Exception {
		 
		String wsDir;
		// Maps the stored code to the connector subfolder; an unknown code yields a folder named
		// by CIConstants.UNKNOWN_VALUE.
		if ("IIS".equals(webServer)) {
			 wsDir = "isapi";
		} else if ("Apache".equals(webServer)) {
			 wsDir = "apache";
		} else if ("SunJWS".equals(webServer)) {
			 wsDir = "nsapi";
		} else if ("Nginx".equals(webServer)) {
			 wsDir = "nginx";
		}else {
			wsDir = CIConstants.UNKNOWN_VALUE;
		}
		 
		// A 32-bit request on a 64-bit platform swaps in the 32-bit platform folder. Example:
		// Apache on "intel-linux64" with bitnessValue "bitness32" gives
		// "connectors/apache/intel-linux/prebuilt/".
		if (bitnessValue.equals("bitness32") && platform.equals("intel-win64")) {
			return "connectors/" + wsDir + "/intel-win/prebuilt/";
		} else if (bitnessValue.equals("bitness32") && platform.equals("intel-linux64")) {
			return "connectors/" + wsDir + "/intel-linux/prebuilt/";
		} else if (bitnessValue.equals("bitness32") && platform.equals("intel-macosx64")) {
			// On a 64-bit Mac whose current os.arch contains "x86_64", a 32-bit connector is
			// refused with WebServer32Err.
			if(-1 != System.getProperty ("os.arch").indexOf("x86_64")){  
				throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.WebServer32Err"));
			}
			return "connectors/" + wsDir + "/intel-macosx/prebuilt/";
		} else if (bitnessValue.equals("bitness32") && platform.equals("sparc-solaris64")) {
			return "connectors/" + wsDir + "/sparc-solaris/prebuilt/";
		} else if ( platform.equals("intel-win64") && System.getenv("PROCESSOR_ARCHITECTURE").toLowerCase().equals("amd64") && wsDir.equals("isapi")) {
			return "connectors/" + wsDir + "/" + platform + "/prebuilt/amd64/";
		} else if ( platform.equals("intel-win64") && System.getenv("PROCESSOR_ARCHITECTURE").toLowerCase().equals("ia64") && wsDir.equals("isapi")) {
			return "connectors/" + wsDir + "/" + platform + "/prebuilt/ia64/";
		} else {
			// Default case; for example, Nginx on "intel-linux64" gives
			// "connectors/nginx/intel-linux64/prebuilt/".
			return "connectors/" + wsDir + "/" + platform + "/prebuilt/";
		}  
	}
	 
	/**
	 * does the connector support the use of apialloc for all functionality
	 * @param apialloc true/false
	 */
	public void setApialloc(boolean apialloc) {
		isApialloc = apialloc;
	}
	 
	public boolean getApialloc() {
		return isApialloc;
	}
	
	/**
	 * are we using a Apache installed with apxs
	 * @param apxs true/false
	 */
	public void setApacheApxs(boolean apxs){
		// Ignored on systems using backslash separators, so on Windows the flag stays false.
		if (File.separatorChar == '/' ) {
			isApacheApxs = apxs;
		}
	}
	
	/**
	 * get if we are using a Apache installed with apxs
	 */
	public boolean getApacheApxs() {
		return isApacheApxs;
	}

	
	/**
	 * set Apache NT service name for Windows
	 * @param serviceName  apache 's service name
	 */
	public void setApacheNTServiceName(String serviceName) throws ConnectorInstallerException{	 
		// On non-Windows systems the call returns at once and the name stays empty.
		if (File.separatorChar != '\\' ) {
			return;
		}
		
		serviceName=serviceName.trim();
		if(serviceName.length() == 0) {
			throw new ConnectorInstallerException(  RB.getString(this, "ConnectorInstaller.NoServiceName",serviceName));
		} else {
			// One pair of enclosing quotes is stripped before the character check, so the quotes
			// themselves don't fail it.
			if((serviceName.charAt(0) =='\"') && (serviceName.charAt(serviceName.length()-1)=='\"')){
				serviceName = serviceName.substring(1,serviceName.length()-1);
			}	
			char[] chars = serviceName.toCharArray();
			// Accepts letters, digits, underscore, hyphen and space only. Example: "Apache 2"
			// passes, and "Apache2.4" fails on the period.
			for (int j=0;j<chars.length;j++){
				if(!Character.isLetterOrDigit(chars[j]) && chars[j]!='_' && chars[j]!= '-' && chars[j]!=' '){
					throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.BadValue",serviceName));
				}
			}
		}
		apacheNTServiceName = serviceName;
	}

	public String getApacheNTServiceName() {		
		return apacheNTServiceName;
	}


	/**
	 * set the location of the Apache binary file
	 * @param path location of Apache binary
	 */
	public void setApacheBinPath(String path) throws ConnectorInstallerException {	 
		// A blank path returns without change, keeping any earlier value.
		String binPath=path.trim();
		if (binPath.length() == 0) 
			return;
		
		binPath = CIUtil.unquotePath(binPath);
	
		// The unquoted path must name an existing regular file; the error message quotes the
		// caller's original, untrimmed string.
		if (!new File(binPath).isFile()) {
			throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.FileNotFound", path));
		}

		apacheBinPath = CIUtil.getPath(new File(binPath));	
	}
	/**
	 * get the location of the Apache binary file
	 * @return location of Apache binary
	 */
	public String getApacheBinPath() {
		return apacheBinPath;
	}
	
	/**
	 * set the location of Apache control script file
	 * @param path location of Apache control script
	 */
	public void setApacheScriptPath(String path) throws ConnectorInstallerException {	
		
		// Script paths are ignored on Windows, so the field keeps its empty default there.
		if (File.separatorChar == '\\' ) {
			return;
		}
		
		String scriptPath=path.trim();
		if (scriptPath.length() == 0) 
			return;
		
		scriptPath = CIUtil.unquotePath(scriptPath);
	
		if (!new File(scriptPath).isFile()) {
			throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.FileNotFound", path));
		}

		apacheScriptPath = CIUtil.getPath(new File(scriptPath));	
	}
	/**
	 * get the location of the Apache control script 
	 * @return location of Apache control script
	 */
	
	public String getApacheScriptPath() {
		return apacheScriptPath;
	}

	/**
	 * set the location of the Nginx binary file
	 * @param path location of Nginx binary
	 */
	public void setNginxBinPath(String path) throws ConnectorInstallerException {
		// Follows the same rules as setApacheBinPath, applied on every OS.
		String binPath=path.trim();
		if (binPath.length() == 0) 
			return;
		
		binPath = CIUtil.unquotePath(binPath);
	
		if (!new File(binPath).isFile()) {
			throw new ConnectorInstallerException( RB.getString(this, "ConnectorInstaller.FileNotFound", path));
		}
		nginxBinPath = CIUtil.getPath(new File(binPath));	
	}
	/**
	 * get the location of the Nginx binary file
	 * @return location of Nginx binary
	 */
	public String getNginxBinPath() {		
		return nginxBinPath;
	}
	
	 
	/** 
	 * set IIS filter prefix enabled/disabled
	 * @param enabled true/false
	 */
	public void setFilterPrefix(boolean enabled) {
		isFilterPrefix = enabled;		
	}
	
	 /** 
	  * is IIS filter prefix enabled/disabled  
	  * @return enabled true/false
	  */
	  public boolean getFilterPrefix() {
		return isFilterPrefix;		
	}	
	
	/** 
	 * set use IIS native filter 
	 * @param enabled true/false
	 */
	public void setUseIISFilter(boolean enabled) {
			useIISFilter = enabled;
	}
	
	/**
	 * are we using the IIS ISAPI filter
	 * @return true/false
	 */
	public boolean getUseIISFilter() {
		// Reports false for any server other than IIS, whatever setUseIISFilter stored.
		if (webServer.equals("IIS")) {
			return useIISFilter;
		} else {
			return false;
		}
	}
	
	/**
	 * Joins the elements' toString forms with sep between them. Example: [".cfm", ".cfc"] with ","
	 * gives ".cfm,.cfc", and an empty vector gives "".
	 */
	public  String vectorToString(Vector v, String sep) {
		StringBuffer s = new StringBuffer();
		
		for (int i=0; i<v.size(); i++)
		{
			if (i>0) s.append(sep);
		    s.append(v.elementAt(i));
		}
		
		return s.toString();
	}
	
	public boolean isColdFusion() {
		return isColdFusion;
	}
	
	public void setWS32(boolean is32) {
		isWS32 = is32;
	}
	
	public boolean isWS32() {
		return isWS32;
	}

	public boolean isForcedExtract() {
		// True when either flag is set; with the isColdFusion value the constructor assigns, this
		// is true.
		return (isForcedExtract || isColdFusion());
	}
	
	public boolean isWindowsComponentsInstalled() {
		return isWindowsComponentsInstalled;
	}

	public void setWindowsComponentsInstalled(boolean value) {
		this.isWindowsComponentsInstalled = value;
	}
	
	public void setVerboseLogging(boolean   enable)
	{		
		this.isVerboseEnable = enable;
	}
	
	public void setEnableBuffer(boolean  enable)
	{		
		this.setEnableBuffer = enable;
	}
	
	public boolean isVerboseEnable()
	{
		return this.isVerboseEnable ;
	}
	
	public boolean isBufferEnable()
	{
		return this.setEnableBuffer ;
	}
	
	/**
	 * The normal-load trio keeps the built-in 250/60/500 unless its setters change it;
	 * config.properties does not touch it.
	 */
	public int getReuseCount() {
		return reuseConnections;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getConnectionPoolSize() {
		return connectionPoolSize;
	}

	public void setResueCount(int reuseConn) {
		reuseConnections = reuseConn;
	}

	public void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	public void setConnectionPoolSize(int size) {
		connectionPoolSize = size;
	}

	public int getHighReuseConnections() {
		return highReuseConnections;
	}

	public void setHighReuseConnections(int highReuseConnections) {
		this.highReuseConnections = highReuseConnections;
	}

	public int getHighConnectionTimeout() {
		return highConnectionTimeout;
	}

	public void setHighConnectionTimeout(int highConnectionTimeout) {
		this.highConnectionTimeout = highConnectionTimeout;
	}

	public int getHighConnectionPoolSize() {
		return highConnectionPoolSize;
	}

	public void setHighConnectionPoolSize(int highConnectionPoolSize) {
		this.highConnectionPoolSize = highConnectionPoolSize;
	}

	public int getMediumReuseConnections() {
		return mediumReuseConnections;
	}

	public void setMediumReuseConnections(int mediumReuseConnections) {
		this.mediumReuseConnections = mediumReuseConnections;
	}

	public int getMediumConnectionTimeout() {
		return mediumConnectionTimeout;
	}

	public void setMediumConnectionTimeout(int mediumConnectionTimeout) {
		this.mediumConnectionTimeout = mediumConnectionTimeout;
	}

	public int getMediumConnectionPoolSize() {
		return mediumConnectionPoolSize;
	}

	public void setMediumConnectionPoolSize(int mediumConnectionPoolSize) {
		this.mediumConnectionPoolSize = mediumConnectionPoolSize;
	}

	public int getLowReuseConnections() {
		return lowReuseConnections;
	}

	public void setLowReuseConnections(int lowReuseConnections) {
		this.lowReuseConnections = lowReuseConnections;
	}

	public int getLowConnectionTimeout() {
		return lowConnectionTimeout;
	}

	public void setLowConnectionTimeout(int lowConnectionTimeout) {
		this.lowConnectionTimeout = lowConnectionTimeout;
	}

	public int getLowConnectionPoolSize() {
		return lowConnectionPoolSize;
	}

	public void setLowConnectionPoolSize(int lowConnectionPoolSize) {
		this.lowConnectionPoolSize = lowConnectionPoolSize;
	}

	/**
	 * Defaults to "Medium" and is stored as given, with no check against the tier names.
	 */
	public String getWebsiteLoad() {
		return websiteLoad;
	}

	public void setWebsiteLoad(String websiteLoad) {
		this.websiteLoad = websiteLoad;
	}

	/**
	 * The heartbeat interval defaults to 30 and the limit to 90; the setters store any int without
	 * validation.
	 */
	public int getHeartBeatInterval() {
		return heartBeatInterval;
	}

	public void setHeartBeatInterval(int heartBeatInterval) {
		this.heartBeatInterval = heartBeatInterval;
	}

	public int getHeartbeatLimit() {
		return heartbeatLimit;
	}

	public void setHeartbeatLimit(int heartbeatLimit) {
		this.heartbeatLimit = heartbeatLimit;
	}

	
	public boolean isSetSkipCustomErros() {
		return setSkipCustomErros;
	}

	public void setSetSkipCustomErros(boolean setSkipCustomErros) {
		this.setSkipCustomErros = setSkipCustomErros;
	}

	public void setWebServiceON(boolean isWebServiceON)
	{		
		this.isWebServiceON = isWebServiceON;
		
	}
	
	public boolean isWebServiceON() {
		return isWebServiceON;
	}

	/**
	 * Null until set; the constructor gives no default.
	 */
	public String getApacheVirtualHost() {
		return apacheVirtualHost;
	}

	public void setApacheVirtualHost(String apacheVirtualHost) {
		this.apacheVirtualHost = apacheVirtualHost;
	}

	public int getWorkerFileReloadInterval() {
		return workerFileReloadInterval;
	}

	public void setWorkerFileReloadInterval(int workerFileReloadInterval) {
		this.workerFileReloadInterval = workerFileReloadInterval;
	}

}
