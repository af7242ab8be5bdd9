package coldfusion.license.ngl.environment;

import coldfusion.license.ngl.os.OSManagerFactory;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.tagext.io.FileUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton to discover the IMS and LPS environment. 
 * Resolution order is Environment variable, temp directory and then the common directory.
 * If no environment variable is set or no file containing the environment name is found then default to PRODUCTION
 */
public enum EnvironmentDiscoverer {
	/**
	 * Discovery runs once, when the enum constant is created. The result stays until
	 * parseEnvironmentFromFileName replaces it.
	 */
	INSTANCE;

	public enum AdobeEnvironment{
		UNSPECIFIED,		
		PRODUCTION,
		STAGE,
		DEV
	}
	
	public static final String NGL_ENVIRONMENT_KEY = "NGL_ENVIRONMENT";
	public static final String ENV_PRODUCTION = "production";
	public static final String ENV_PROD = "prod";
	public static final String ENV_STAGE = "stage";
	public static final String ENV_STG = "stg";
	public static final String ENV_DEV = "dev";
	
	/**
	 * The field initializer below runs before this body despite its position, so discovery starts
	 * from PRODUCTION and overwrites it only when a source is found.
	 */
	EnvironmentDiscoverer(){
		discoverEnvironment();
	}
	
	private AdobeEnvironment environment = AdobeEnvironment.PRODUCTION;
	
	public AdobeEnvironment getEnvironment() {
		return environment;
	}
	
	/**
	 * Discover NGL Environment
	 * First checks environment variable, then reads the content of file named 'NGL_ENVIRONMENT' created in temp directory and in common location
	 * If none of above is set then defaults to PRODUCTION
	 * @return Environment instance
	 */
	private AdobeEnvironment discoverEnvironment(){
		// The first source that returns non-null wins. An empty NGL_ENVIRONMENT variable still
		// stops the search and ends as UNSPECIFIED.
		String env = getValueForEnvironmentVariable();
		if(null == env)
			env = readEnvironmentFromTempDir();
		if(null == env)
			env = readEnvironmentFromCommonLocation();		
		
		// With no source found, the PRODUCTION default stays. Text that is found but not
		// recognised gives UNSPECIFIED instead. Matching ignores case and surrounding whitespace,
		// so " STG\n" gives STAGE.
		if(null != env) {
			env = StringUtils.trim(env);
			switch (env.toLowerCase()) {
			case ENV_STAGE:
			case ENV_STG:
				environment = AdobeEnvironment.STAGE;
				break;
			case ENV_PRODUCTION:
			case ENV_PROD:
				environment = AdobeEnvironment.PRODUCTION;
				break;
			case ENV_DEV:
				environment = AdobeEnvironment.DEV;
				break;
			default :
				environment = AdobeEnvironment.UNSPECIFIED;
				break;
			}
		}
		return environment;
	}
	
	/**
	 * Return value of environment variable if found and null in other case
	 * @return String value of NGL_ENVIRONMENT environment variable
	 */
	private static String getValueForEnvironmentVariable(){
		return System.getenv(NGL_ENVIRONMENT_KEY);
	}
	
	/**
	 * Reads content of file named 'NGL_ENVIRONMENT' created in temp directory
	 * @return return content of the file after reading it
	 */
	private String readEnvironmentFromTempDir(){
		return readEnvironmentContent(System.getProperty("java.io.tmpdir"));
	}
	
	/**
	 * Reads content of file named 'NGL_ENVIRONMENT' created in common location
	 * @return return content of the file after reading it
	 */
	private String readEnvironmentFromCommonLocation(){
		String commonDir = OSManagerFactory.INSTANCE.getOSManager().getAdobeCommonFilesDirectory();
		return readEnvironmentContent(commonDir);
	}
	
	/**
	 * Reads content of file from location provided
	 * @param path location where file 'NGL_ENVIRONMENT' is placed 
	 * @return return content of the file after reading it
	 */
	private String readEnvironmentContent(String path){
		String content = null;
		// A null directory or an absent file yields null, so the caller goes on to the next
		// source. With '/' as separator, "/tmp" checks "/tmp/NGL_ENVIRONMENT".
		if(path != null) {
			path = path+File.separator+NGL_ENVIRONMENT_KEY;
			if(new File(path).exists()) {
				content = FileUtils.readFile(path, null);
			}
		}		
		return content;
	}
	/**
	 * Sets the environment based on the operatingconfig file name pattern
	 * @param ocFileName operating config file name
	 */
	public void parseEnvironmentFromFileName(String ocFileName) {
		// A name that fits none of the patterns resets to PRODUCTION, never UNSPECIFIED. matches
		// requires the whole name to fit: "x-stg.operatingconfig" gives STAGE and
		// "x-qa.operatingconfig" gives DEV.
		AdobeEnvironment ocEnv = AdobeEnvironment.PRODUCTION;
		if(ocFileName.matches(".*-(stg).operatingconfig") ||
		   ocFileName.matches(".*-(ppd).operatingconfig")){
			ocEnv = AdobeEnvironment.STAGE;				
		}
		else if(ocFileName.matches(".*-(dev).operatingconfig")) {
			ocEnv = AdobeEnvironment.DEV;				
		}
		else if(ocFileName.matches(".*-(qa).operatingconfig")) {
			ocEnv = AdobeEnvironment.DEV;				
		}
		NGLLogUtil.logDebug("NGL.env.found", ocEnv.name());
		// This overwrites whatever discovery found earlier.
		environment = ocEnv;
	}
}
