/*
 * Holds the server's license state. It reads license.properties, overlays six settings pulled from
 * central config, and decodes serial numbers through CFCurntVerDecoder to pick a License edition
 * object that most getters delegate to. load() reads the file, snapshots the fields with
 * saveState() and runs init(), which reconciles the edition jar with the serial, works out the
 * evaluation and expiry state, chooses the edition and checks activation, then stores and copies
 * the result to local instances. setLicenseKey, activateNow, the offline-activation methods and
 * deactivateNow all go back through init(), and init() calls restoreState() to return to the last
 * snapshot when activation does not succeed. All of this state lives in unsynchronized instance
 * fields shared by these methods.
 */
package coldfusion.license;

import coldfusion.bootstrap.AppServerUtils;
import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.license.UsageAnalytics.GracePeriod;
import coldfusion.license.UsageAnalytics.OnlineUsageLoggerTimer;
import coldfusion.license.UsageAnalytics.UsageLoggerTimer;
import coldfusion.license.UsageAnalytics.utils.CFUuidUtils;
import coldfusion.license.UsageAnalytics.utils.GraceTimer;
import coldfusion.license.UsageAnalytics.utils.HashedValue;
import coldfusion.license.UsageAnalytics.utils.LicensingHttpRequests;
import coldfusion.license.ngl.CFNGLController;
import coldfusion.license.ngl.NGLLicenseInfo;
import coldfusion.license.pojo.FinDeactivationRequestPojo;
import coldfusion.license.pojo.InitDeactivationRequestPojo;
import coldfusion.license.pojo.LicenseActivateRequestPojo;
import coldfusion.license.pojo.LicenseActivateResponsePojo;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Encryptor;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.OEMLicense;
import coldfusion.runtime.ProtectedScope;
import coldfusion.runtime.StructBean;
import coldfusion.security.SecurityUtils;
import coldfusion.server.CFService;
import coldfusion.server.GraphingService;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.serverless.ServerlessUtil;
import coldfusion.sql.CFDataSource;
import coldfusion.tools.MulticastSender;
import coldfusion.util.FileLock;
import coldfusion.util.FileUtils;
import coldfusion.util.RB;

import com.adobe.coldfusion.entman.ProcessServer;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import macromedia.jdbc.MacromediaDriver;

import org.apache.bcel.classfile.ClassFormatException;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseServiceImpl
extends ServiceBase
implements LicenseService
{
  /**
   * Trial length in days, 30 by default. init() raises it to 30 plus the extra days the key grants
   * (extra 15 gives 45), and checkEvaluation adds it to the install date to get the expiry.
   */
  private int evalDays = 30;
  /**
   * Days left before an expiring serial's own date, set by init() through daysUntil; zero or less
   * marks the license expired.
   */
  private int expiringDays = 0;
  private File licenseFile = null;


  /**
   * Holds only the install "code", so it can be restored alongside the main properties in the
   * saveState snapshot.
   */
  private Properties installProps = null;
  /**
   * Contents of license.properties. Besides the six settings keys, the code reads and writes sn,
   * previous_sn, trial_sn, lte, rg, vendor, appserver, installtype, listen, afp, code and npdid
   * here.
   */
  private Properties props = null;

  private String serialNumber = null;
  private String previousSerial = null;
  private String trialSerial = null;
  private String installCode = null;
  private String appServer = "standalone";
  private String vendor = "standalone";
  /**
   * 1 when the installtype property is "standalone" or missing, otherwise 2. With 2, isValidKey
   * accepts only edition-2 keys and init never builds a standard license.
   */
  private int serverType = 1;

  /**
   * Edition chosen by init(). The many delegating getters below dereference it, so they need
   * init() to have completed first.
   */
  private License edition = null;

  private boolean evaluating = false;
  private boolean expiring = false;
  private boolean expired = false;
  /**
   * Last result of the licensing-service reachability check made in resolveActivationCode.
   */
  private Boolean initiating = Boolean.valueOf(false);
  private boolean extended = false;

  /**
   * Previous-version keys shorter than this are rejected before any decoding is tried.
   */
  private static int MIN_KEY_LENGTH = 18;

  private String allowedIpList = null;
  /**
   * Two slots for non-local hosts that isValidIP admits. The first unseen hosts fill them, and
   * once both are taken any other host is refused.
   */
  private String[] allowedIps = new String[2];
  private InetAddress localAddress;

  private Calendar installDate = null;
  private Calendar expiryDate = null;
  private Calendar expiringDate = null;
  private boolean devNet = false;

  private static boolean devBuild = false;
  private boolean commandLineCompile = false;

  /**
   * Listener threads started once by ComplianceScanThread and stopped by stop().
   */
  private LicenseScanListener[] scanThreads = null;
  
  private String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
  
  /**
   * Cleared when the "listen" property is "false" (any case); startComplianceCheck then never
   * starts a scan.
   */
  private boolean listen = true; // default enabled
  /**
   * Set at the end of every init(). Together with startup it decides whether init() stores and
   * propagates the license, and FeatureRouter is told about edition changes only when it is
   * already true.
   */
  private boolean initialized = false;
  /**
   * load() sets this before calling init(), and init() clears it after jar reconciliation. A
   * reload of an initialized service therefore skips the store and propagate step, while later
   * calls from setLicenseKey do not.
   */
  private boolean startup = false;
  /**
   * Modification time of the license file, taken just after a successful write and close.
   */
  private long lastModified = 0L;
  
  /**
   * Edition jars are named this prefix, then the decrypted rg value, then ".jar". The
   * directory-scan fallback takes any file whose name merely contains the prefix.
   */
  private String jarPrefix = "cf-lib";
  private Boolean active = Boolean.valueOf(true);
  /**
   * Activation outcome reported to callers. 0 means not activated; success is a value of at least
   * 100 equal to the decoder's _installerScenerioKey.
   */
  private Integer responseCode = Integer.valueOf(0);
  /**
   * Set when the key reports is_CompletelyOffline. It stops setCheckUsage from enabling usage
   * checks, makes isServerOnline report true, and lets deactivateNow reset locally without the
   * server.
   */
  private Boolean completelyOffline = Boolean.valueOf(false);
  /**
   * Cached yearly-SKU flag, refreshed by isYearlySKU whenever a serial number is present.
   */
  private Boolean yearlySku = Boolean.valueOf(false);
  
  // directory holding the license file
  private String licenseDir;
  
  private String emails = "";
  private String fromEmail = "";
  private int interval = 3;
  
  private boolean checkPeriodically = false;
  private boolean checkUsage = true;
  private boolean autoRestartInstances = false;
  
  /**
   * Raised by setCheckUsage only when the flag really flips. saveSettings then restarts or stops
   * usage logging, propagates the license and restarts instances, and clears the flag.
   */
  private boolean settingsChanged = false;
  
  /**
   * When false and the grace period has ended, init() treats the server as evaluating even with a
   * serial number present, and skips activation checks.
   */
  private boolean afterGraceValidation = true;
  /**
   * Grace length in minutes: 21600 minutes is 15 days. resolveActivationCode adds it to the
   * current time to set the grace end when the licensing service cannot be reached.
   */
  private long graceMinutes = 21600L;
  /**
   * Snapshot written by saveState and read back by restoreState.
   */
  LicenseServiceState state;
  public static final String LICENSE_FILE = "license.properties";

  /**
   * Read once when the class loads, from the ColdFusionDisableLicenseScan system property; true
   * suppresses the compliance scan.
   */
  private static boolean disableScan = Boolean.getBoolean("ColdFusionDisableLicenseScan");
  
  /**
   * These six keys are the settings shared with central config: load() copies them in from the
   * pulled file, and storeWithoutLock pushes them out.
   */
  private final String autoRestartKey = "autoRestartInstances";
  private final String intervalKey = "interval";
  private final String emailsKey = "emails";
  private final String checkUsageKey = "checkUsage";
  private final String fromEmailKey = "fromEmail";
  private final String checkPeriodicallyKey = "checkperiodically";

  /**
   * Only prepares fields. No properties are read until load() is called.
   */
  public LicenseServiceImpl(File licenseFile)
  {
    this.licenseFile = licenseFile;
    this.licenseDir = this.licenseFile.getParent();
    this.installDate = Calendar.getInstance();
    this.expiryDate = Calendar.getInstance();
    this.props = new Properties();
    this.installProps = new Properties();
    setWatchFile(licenseFile);
    
    // The grace override applies only when the token property matches.
    // coldfusion.license.graceTimeInMinutes must then hold an integer, since a missing or
    // non-numeric value makes Integer.valueOf throw from the constructor.
    if(System.getProperty("coldfusion.graceTime.overrideToken") != null
        && System.getProperty("coldfusion.graceTime.overrideToken").trim().equals("GRACE_OVERRIDE_TOKEN_PLACEHOLDER")) {
    	this.graceMinutes = Integer.valueOf(System.getProperty("coldfusion.license.graceTimeInMinutes"));
    	CFLogs.LICENSINGDATA_LOG.debug("Grace time is set to" + this.graceMinutes + "minutes.");
    }

  }

  /**
   * Fills props from disk and central config, reconciles the edition jar with the serial, decodes
   * vendor and app server, picks up the install code, then snapshots state and runs init(). Any
   * failure from init() is logged as fatal and rethrown as ServiceException.
   */
  public void load()
  throws ServiceException
  {
    try {
      // The local file is read first so that the central-config values copied below override the
      // local ones key by key.
      DataInputStream in = new DataInputStream(new FileInputStream(this.licenseFile));
      this.props.load(in);
      // When central config has no file this is null and only the local settings apply.
      File licenseFileName = CentralConfigClientUtil.pullFromCCSFile(LICENSE_FILE);
      if(licenseFileName != null) {
    	  in = new DataInputStream(new FileInputStream(licenseFileName));
    	  Properties p = new Properties();
    	  p.load(in);
    	  if(p.containsKey(autoRestartKey)) {
    		  props.put(autoRestartKey, p.get(autoRestartKey));  
    	  }
    	  if(p.containsKey(intervalKey)) {
    		  props.put(intervalKey, p.get(intervalKey));
    	  }
    	  if(p.containsKey(emailsKey)) {
    		  props.put(emailsKey, p.get(emailsKey));
    	  }
    	  if(p.containsKey(checkUsageKey)) {
    		  props.put(checkUsageKey, p.get(checkUsageKey));
    	  }
    	  if(p.containsKey(fromEmailKey)) {
    		  props.put(fromEmailKey, p.get(fromEmailKey));
    	  }
    	  if(p.containsKey(checkPeriodicallyKey)) {
    		  props.put(checkPeriodicallyKey, p.get(checkPeriodicallyKey));
    	  } 
      }
      // Validate serial number
      this.serialNumber = this.props.getProperty("sn");
      this.previousSerial = this.props.getProperty("previous_sn");
      
	  int serialNumberEdition = CFCurntVerDecoder.getInstance().getProductInfo(this.serialNumber).getEdition();
	  
	  boolean isExpiringSerialNumber = isExpiringSN(this.serialNumber);
	  boolean isTrialSerialNumber = isTrial(this.serialNumber);
	  boolean isTrialExtSerialNumber = isTrialExt(this.serialNumber);
      this.checkPeriodically = Boolean.parseBoolean(this.props.getProperty(checkPeriodicallyKey));
      // A yearly SKU may not have usage checking turned off. A false value is forced back to true
      // and written into props, so the next store persists it.
      if(this.props.getProperty(checkUsageKey)!= null) {
    	  this.checkUsage = Boolean.parseBoolean(this.props.getProperty(checkUsageKey));
          if(!this.checkUsage && isYearlySKU()) {
        	  this.checkUsage = true;
        	  this.props.setProperty(checkUsageKey, "true");
          }  
      }
      if(this.props.getProperty(autoRestartKey)!= null) {
    	  this.autoRestartInstances = Boolean.parseBoolean(this.props.getProperty(autoRestartKey));
      }
      if(this.props.getProperty(emailsKey) != null) {
    	  this.emails = this.props.getProperty(emailsKey);
      }
      if(this.props.getProperty(fromEmailKey)!= null) {
    	  this.fromEmail = this.props.getProperty(fromEmailKey);
      }
      if(this.props.getProperty(intervalKey) != null) {
    	  this.interval = Integer.parseInt(this.props.getProperty(intervalKey));
      }
      
      // Evaluation, trial and extension keys skip edition-jar reconciliation entirely.
      if (isExpiringSerialNumber || isTrialSerialNumber || isTrialExtSerialNumber ) {
        // this is for eval activation
      } else {
    	  // The jar path comes from the encrypted rg property when it is present. Decryption
    	  // errors are swallowed, leaving jarLoc unchanged.
    	  String jarLoc = this.props.getProperty("rg");
  		String decryptKey = Encryptor.generate3DesKey(this.encryptionKey);
  		String jarDir = this.licenseFile.getParent();
  		if(jarLoc != null ) {
  			try {
  				jarLoc = Encryptor.decrypt( this.props.getProperty("rg"),
  					decryptKey, "DESede");
  				if ( jarLoc != null) {
  					jarLoc = jarDir + "/" + this.jarPrefix + jarLoc + ".jar";
  				}
  			} catch (Encryptor.InvalidParamsForEncryptionException e) {
  			} catch (RuntimeException e) {
  			}
  			} else {
  				// Without rg, the first file in the license directory whose name contains the
  				// prefix is used. listFiles gives no ordering, so when several match, which one is
  				// picked is unspecified.
  				File[] jars = new File(jarDir).listFiles(new FilenameFilter() {
  					public boolean accept(File dir, String name) {
  						if(name.contains(jarPrefix)) {
  							return true;
  						}
  						return false;
  					}
  				});
  				if(jars != null && jars.length>0) {
  					jarLoc = jars[0].toString();
  				}
  			}
  		// Edition number recorded for the license directory and jar, compared below with the
  		// serial's decoded edition.
  		int licenseEdition = new LicensePropsLoad().load(this.licenseFile.getParent(), jarLoc);
  		
  		// No jar exists yet while the serial is edition 1 or 2. A random non-negative int names a
  		// new jar, the int is stored encrypted as rg, and a jar carrying the serial's edition is
  		// written. For example, 12345 gives jarPrefix + "12345.jar" beside the license file.
  		if (jarLoc == null && licenseEdition != 2 && licenseEdition != 1 && (serialNumberEdition == 2 || serialNumberEdition == 1)) {
  			// no edition jar yet, but a standard or enterprise serial number is present
  			Random rand = new Random();
  			int i = rand.nextInt(Integer.MAX_VALUE);
  			String rg = i + "";
  			String jarMachineName = "";
			try {
				jarMachineName = Encryptor.encrypt(rg, decryptKey, "DESede");
				props.setProperty("rg", jarMachineName);
			} catch (Encryptor.InvalidParamsForEncryptionException e1) {
			} catch (RuntimeException e) {
				
			}
			LicenseEditionJar.write(serialNumberEdition, this.licenseFile, this.licenseFile.getParent() + "/" + this.jarPrefix + rg + ".jar");
  		}  
  		else if(isUpsellKey(this.serialNumber) && new File(jarLoc).exists()) {
  			if(licenseEdition == 1) {
  				LicenseEditionJar.write(2, this.licenseFile, jarLoc);
  			}
  			
  		} else if(jarLoc!=null && new File(jarLoc).exists() && licenseEdition== 0 && licenseEdition!=serialNumberEdition) {
  			LicenseEditionJar.write(serialNumberEdition, this.licenseFile, jarLoc);
  		} else {
  			// if the jar edition does not match the serial number, reset the serial number
  			try {
				// In any other mismatch the serial number is blanked and both flags are reset.
				// init() then treats the server as having no key and re-stores the file.
				if(serialNumberEdition != licenseEdition) {
					this.props.setProperty("sn","");
					initialized = false;
					startup = false;
				}
			} catch (ClassFormatException e) {
			} catch(Exception e) {
				
			}
  		}
      }
    } catch (Exception e) {
      // Any failure above is logged and loading goes on with whatever props already holds.
      CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.message.file-error"));
    }

    // Read again because the reconciliation above may have blanked sn.
    this.serialNumber = this.props.getProperty("sn");
    this.previousSerial = this.props.getProperty("previous_sn");

    if (this.props.containsKey("listen")) {
      String l = this.props.getProperty("listen");
      if ((l != null) && l.equalsIgnoreCase("false")) {
        this.listen = false;
      }
    }

    // vendor is stored DESede-encrypted. A value that fails as DESede input is read with Decoder
    // and re-encrypted in the current form; any other runtime failure gives "unknown". A missing
    // property becomes an encrypted "standalone".
    String vendorProp = this.props.getProperty("vendor");
    if (vendorProp != null) {
      try {
        String decryptKey = Encryptor.generate3DesKey(this.encryptionKey);
        try {
          this.vendor = Encryptor.decrypt(vendorProp, decryptKey, "DESede");
        } catch (Encryptor.InvalidParamsForEncryptionException e) {
          this.vendor = Decoder.decrypt(vendorProp);
          this.props.put("vendor", Encryptor.encrypt(this.vendor, decryptKey, "DESede"));
        }
      } catch (RuntimeException e) {
        CFLogs.SERVER_LOG.warn("Failed to decrypt vendor, this will result in a developer license");
        this.vendor = "unknown";
      }
    }
    else {
      this.vendor = "standalone";
      String decryptKey = Encryptor.generate3DesKey(this.encryptionKey);
      this.props.put("vendor", Encryptor.encrypt(this.vendor, decryptKey, "DESede"));
    }

    // Same scheme as vendor. Any value other than "standalone" later makes init() drop a standard
    // edition.
    String app = this.props.getProperty("appserver");
    if (app != null) {
      try {
        String decryptKey = Encryptor.generate3DesKey(this.encryptionKey);
        try {
          this.appServer = Encryptor.decrypt(app, decryptKey, "DESede");
        } catch (Encryptor.InvalidParamsForEncryptionException e) {
          this.appServer = Decoder.decrypt(app);
          this.props.put("appserver", Encryptor.encrypt(this.appServer, decryptKey, "DESede"));
        }
      } catch (RuntimeException e) {
        CFLogs.SERVER_LOG.warn("Failed to decrypt application server");
        this.appServer = "unknown";
      }
    }
    else {
      this.appServer = "standalone";
      String decryptKey = Encryptor.generate3DesKey(this.encryptionKey);
      this.props.put("appserver", Encryptor.encrypt(this.appServer, decryptKey, "DESede"));
    }

    // The install code kept by TrialLicenseFactory wins. The copy in props "code" is used only
    // when the factory has none.
    if (!devBuild) {
      this.installCode = TrialLicenseFactory.getInstalledDate();
      if (this.installCode == null)
        this.installCode = this.props.getProperty("code");
      else {
        this.installProps.setProperty("code", this.installCode);
      }
    }

    try
    {
      // startup is set and the state snapshot taken before init(), so restoreState can return to
      // these loaded values if activation fails.
      startup = true;
      saveState();
      init();
    } catch (Exception e) {
      CFLogs.SERVER_LOG.fatal(e);
      throw new ServiceException(e);
    }
  }
  /**
   * Takes a file lock only when the runtime service reports locking enabled. An exception while
   * asking counts as locking disabled.
   */
  public void store(final boolean gcefiles)
  {
	  boolean fileLockSupported;
	  try {
		fileLockSupported = ServiceFactory.getRuntimeService().isFileLockEnabled();
	  } catch (Exception e) {
		fileLockSupported = false;
	  }
	  if (!fileLockSupported) {
		storeWithoutLock(gcefiles);
	  } else {
		storeWithLock(gcefiles);
	  }
  }
  /**
   * The lock is released in finally whether or not the write succeeds. Failures are rethrown as
   * ServiceRuntimeException.
   */
  public void storeWithLock(final boolean gcefiles)
  {	  
	  FileLock fileLockObj = new FileLock(this.licenseFile.getParent(), this.licenseFile.getName());
	  try {
		fileLockObj.obtain();
		storeWithoutLock(gcefiles);
	} catch (Exception e) {
		throw new ServiceRuntimeException(e);
	} finally {
		fileLockObj.release();
	}
  }
  /**
   * Persists the install code, writes props to the license file and, when gcefiles is true, pushes
   * the six settings to central config.
   */
  public void storeWithoutLock(final boolean gcefiles)
  {
    if (!devBuild) {
      try {
        // When TrialLicenseFactory cannot keep the install code, it is written into props "code"
        // instead, so the license file carries it.
        if (!TrialLicenseFactory.setInstalledDate(this.installCode)) throw new IOException();
      } catch (Exception e) {
        this.props.setProperty("code", this.installCode);
      }
    }

    FileOutputStream os = null;
    try {
      os = new FileOutputStream(this.licenseFile);
      this.props.store(os, "CF License File");
      // Properties rejects null values, so all six settings must already be in props. saveSettings
      // sets every one of them before it calls store(true).
      if(gcefiles) {
    	  // push the settings to central config
          Properties internalProp = new Properties();
          internalProp.put(autoRestartKey, this.props.get(autoRestartKey));
          internalProp.put(intervalKey, this.props.get(intervalKey));
          internalProp.put(emailsKey, this.props.get(emailsKey));
          internalProp.put(checkUsageKey, this.props.get(checkUsageKey));
          internalProp.put(fromEmailKey, this.props.get(fromEmailKey));
          internalProp.put(checkPeriodicallyKey, this.props.get(checkPeriodicallyKey));
          CentralConfigClientUtil.pushToCCS(LICENSE_FILE, internalProp);
      }
    } catch (Exception e) {
      throw new UnableToStoreLicenseException(e);
    }
    finally {
      if (os != null) {
        try {
          os.close();
          // lastModified is taken only once the stream closes without error.
          this.lastModified = this.licenseFile.lastModified();
        }
        catch (IOException e) {
        }
      }
    }
  }
  
  public LicensingResult activateNow(String key) {
	  return activateNow(key, null);
  }

  /**
   * Works only from the cfusion instance directory; elsewhere it returns code 0 with no instance
   * list. The previous key is set first so that init()'s upgrade-pair check sees it. Instances are
   * restarted afterwards when auto-restart is on.
   */
  public LicensingResult activateNow(String key, String previousKey) {
    if (!this.inCfusionDir()) {
    	return new LicensingResult(0, null);
    }
    if(!this.isBlank(previousKey)) {
    	   this.setPrevLicenseKey(previousKey);
    }
 
    this.setLicenseKey(key);
    String[] instanceList = this.restartInstances();
    return new LicensingResult(this.responseCode, instanceList);
  }

  /**
   * Snapshots state, stores a valid key with its lte and trial_sn values, and reruns init(). It
   * then refreshes the productlevel and expiration entries in the server's coldfusion scope,
   * ignoring failures there.
   */
  public void setLicenseKey(String key) {
	saveState();
    key = trimToNull(key);

    // isValidKey sleeps a second. An invalid key leaves props untouched, but init() still runs
    // below.
    if (isValidKey(key)) {
      this.serialNumber = key;
      this.props.setProperty("sn", key);
 
      // isExpiringSN also sets expiringDate as a side effect, and the next line reads it.
      if(isExpiringSN(this.serialNumber)){
    	  this.props.setProperty("lte",expiringDate.getTimeInMillis()+"");
      }else{
    	  this.props.setProperty("lte","");
      }
      
      // For trial keys lte is overwritten with the current expiryDate. trial_sn is cleared for all
      // other keys except extension keys, because init() adds the trial key's extra days to an
      // extension.
      if (isTrial(this.serialNumber)) {
    	  this.props.setProperty("lte", expiryDate.getTimeInMillis() + "");
    	  this.trialSerial = key;
          this.props.setProperty("trial_sn", key);
      } else if (!isTrialExt(this.serialNumber)) {
        this.props.setProperty("trial_sn", "");
      }
    }
    else {
      CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.message.invalid", RB
        .getString(this, "License.Edition-d")));
    }

    try
    {
      init();
      try
      {
        ProtectedScope appServerScope = ServiceFactory.getRuntimeService().getServerScope();
        ProtectedScope coldfusion = (ProtectedScope)appServerScope.get("coldfusion");

        coldfusion.put("productlevel", getEdition());
        coldfusion.put("expiration", getExpirationDate());
        appServerScope.put("coldfusion", coldfusion);
      }
      catch (Exception e) {
      }
    } catch (Exception e) {
      CFLogs.SERVER_LOG.fatal(e);
    }
  }

  public String getLicenseKey()
  {
    // Admin authentication is demanded before the key is returned; authenticateAdmin decides what
    // happens when it fails.
    ServiceFactory.getSecurityService().authenticateAdmin();
    return this.serialNumber;
  }

  public void setPrevLicenseKey(String key)
  {
    // Accepts either a previous-version key or a current key checked in upsell mode, which skips
    // the server-type restriction.
    key = trimToNull(key);
    if ((isValidOldKey(key)) || (isValidKey(key, true))) {
      this.previousSerial = key;
      this.props.setProperty("previous_sn", key);
    }
  }

  public String getPrevLicenseKey() {
    return this.previousSerial;
  }

  /**
   * A blank key is never a trial; otherwise the decoder's evaluation flag decides.
   */
  public boolean isTrial(String key)
  {
    if (!isBlank(key)) {
      key = trimToNull(key);
      CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
      ProductInfo keyInfo = parser.getProductInfo(key);
      return keyInfo.isEvaluation();
    }
    return false;
  }

  public boolean isTrialExt(String key) {
    key = trimToNull(key);
    CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
    ProductInfo keyInfo = parser.getProductInfo(key);
    return keyInfo.isExtension();
  }

  /**
   * Besides the check, this overwrites expiringDate with the key's expiry date. setLicenseKey and
   * init() call it before they read that field.
   */
  public boolean isExpiringSN(String key)
  {
    if (!isBlank(key)) {
      key = trimToNull(key);
      CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
      ProductInfo keyInfo = parser.getProductInfo(key);
      this.expiringDate = keyInfo.get_expDate();
      return keyInfo.is_isExpiringSN();
    }
    return false;
  }

  public boolean isEntKey(String key)
  {
    key = trimToNull(key);
    CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
    ProductInfo keyInfo = parser.getProductInfo(key);
    return keyInfo.getEdition() == 2;
  }

  public boolean isStdKey(String key) {
    key = trimToNull(key);
    CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
    ProductInfo keyInfo = parser.getProductInfo(key);
    return keyInfo.getEdition() == 1;
  }

  /**
   * Sleeps one second on every call. Evaluation keys of any edition except 1 pass at once. On a
   * type-2 server only edition-2 keys can pass, and the decoder's validity decides the rest.
   */
  public boolean isValidKey(String key)
  {
    key = trimToNull(key);
    try {
      Thread.sleep(1000L);
    } catch (InterruptedException localInterruptedException) {
    }
    CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
    ProductInfo keyInfo = parser.getProductInfo(key.trim());

    if ((keyInfo.isEvaluation()) && (keyInfo.getEdition() != 1)) {
      return true;
    }
    if ((getServerType() == 2) && (keyInfo.getEdition() != 2)) {
      return false;
    }
    return keyInfo.isValid();
  }

  /**
   * Same as isValidKey, except that with isUpsell the type-2 server restriction is skipped.
   */
  public boolean isValidKey(String key, boolean isUpsell)
  {
    key = trimToNull(key);
    try {
      Thread.sleep(1000L); } catch (InterruptedException localInterruptedException) {
    }
    CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
    ProductInfo keyInfo = parser.getProductInfo(key.trim());

    if ((keyInfo.isEvaluation()) && (keyInfo.getEdition() != 1)) {
      return true;
    }
    if ((!isUpsell) && (getServerType() == 2) && (keyInfo.getEdition() != 2)) {
      return false;
    }
    return keyInfo.isValid();
  }

  /**
   * Keys shorter than MIN_KEY_LENGTH fail at once. Otherwise the previous-version decoder is tried
   * first and its Sap instance second.
   */
  public boolean isValidOldKey(String key)
  {
    key = trimToNull(key);
    if (key.length() < MIN_KEY_LENGTH) {
      return false;
    }

    PreviousVersionKeyDecoder parser = new PreviousVersionKeyDecoder();
    ProductInfo keyInfo = parser.getProductInfo(key);

    if (keyInfo.isValid()) {
      return true;
    }

    keyInfo = PreviousVersionKeyDecoder.getSapInstance().getProductInfo(key);

    return keyInfo.isValid();
  }

  /**
   * The old key is decoded by the previous-version decoder. Unless that reports version 13, the
   * Sap instance is tried, then the current decoder if the Sap result is invalid.
   * CFMXInstallSupport judges the pair against the decoded new key.
   */
  public boolean isValidKeyPair(String previousKey, String newKey)
  {
    previousKey = trimToNull(previousKey);
    newKey = trimToNull(newKey);

    if (previousKey.length() < MIN_KEY_LENGTH) {
      return false;
    }

    ProductInfo prev = null;

    PreviousVersionKeyDecoder parser = new PreviousVersionKeyDecoder();
    prev = parser.getProductInfo(previousKey);
    if ((prev != null) && (13 != prev.getNumVersion())) {
      ProductInfo parserKey = PreviousVersionKeyDecoder.getSapInstance().getProductInfo(previousKey);
      if (!parserKey.isValid()) {
        CFCurntVerDecoder parser2 = CFCurntVerDecoder.getInstance();
        prev = parser2.getProductInfo(previousKey);
      } else {
        prev = parserKey;
      }

    }

    CFCurntVerDecoder parser1 = CFCurntVerDecoder.getInstance();
    ProductInfo curr = parser1.getProductInfo(newKey);
    return CFMXInstallSupport.isValidUpgradePair(prev, curr);
  }

  public boolean isUpgradeKey(String key)
  {
    key = trimToNull(key);
    CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
    ProductInfo keyInfo = parser.getProductInfo(key);
    return keyInfo.isUpgrade();
  }
  /**
   * True only for edition-2 keys whose required base key decodes with version 42.
   */
  public boolean isUpsellKey(String key) {
	  key = trimToNull(key);
	  CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
	  ProductInfo keyInfo = parser.getProductInfo(key);
	  ProductInfo baseKeyInfo = keyInfo.getRequired();
	  if(baseKeyInfo!=null
			  && baseKeyInfo.getNumVersion()==42
			  && keyInfo.getEdition() == 2) {
		  return true;
	  } else
		  return false;
  }

  /**
   * Returns an empty map when the key names no required base key.
   */
  public Map getRequiredKeyInfo(String key)
  {
    key = trimToNull(key);
    CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
    ProductInfo keyInfo = parser.getProductInfo(key);
    Map map = new Hashtable();
    if (keyInfo != null && keyInfo.getRequired() != null) {
      map.put("version", new Integer(keyInfo.getRequired().getNumVersion()));
      map.put("edition", new Integer(keyInfo.getRequired().getEdition()));
    }
    return map;
  }

  /**
   * Rebuilds the license state from props: reconciles the edition jar, classifies the serial,
   * chooses the edition and resolves activation. It then stores and propagates changes, sets
   * database driver IDs and starts the compliance scan. Activation that does not succeed reverts
   * fields to the last saveState snapshot.
   */
  public void init() throws Exception {
    this.edition = null;
    boolean smmChanged = false;
    // Store and propagate are skipped only on a reload of an already initialized service (both
    // flags true).
    if(this.startup && this.initialized) smmChanged = false;
    else smmChanged =true;
	
	// Jar path resolution follows the same rules as in load(): decrypted rg first, then a
	// directory scan.
	String jarName = null ;
	String jarLoc = this.licenseFile.getParent();
	String key = Encryptor.generate3DesKey(this.encryptionKey);
	String rg = this.props.getProperty("rg");
	if(rg != null ) {
		try {
				
			rg = Encryptor.decrypt( this.props.getProperty("rg"),
				key, "DESede");
			if ( rg != null) {
				jarName = jarLoc + "/" + this.jarPrefix + rg + ".jar";
			}
	  	    
		} catch (Encryptor.InvalidParamsForEncryptionException e) {
		} catch (RuntimeException e) {
	    	
	    }
		} else {
			File[] jars = new File(jarLoc).listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if(name.contains(jarPrefix)) {
						return true;
					}
					return false;
				}
			});
			if(jars != null && jars.length>0) {
				jarName = jars[0].toString();
			}
			else {
				jarName = null;
			}
		}
	int serialNumberEdition = CFCurntVerDecoder.getInstance().getProductInfo(this.serialNumber).getEdition();
	  
	  boolean isExpiringSerialNumber = isExpiringSN(this.serialNumber);
	  boolean isTrialSerialNumber = isTrial(this.serialNumber);
	  boolean isTrialExtSerialNumber = isTrialExt(this.serialNumber);
	  if (isExpiringSerialNumber || isTrialSerialNumber || isTrialExtSerialNumber ) {
	        // this is for eval activation
	  } else {
	
		  int licenseEdition = new LicensePropsLoad().load(this.licenseFile.getParent(), jarName);
		  
		  // Same repair as in load(). Here rg is written even when encryption fails, leaving it
		  // empty, and isModified reports an empty rg as modified.
		  if (jarName == null && licenseEdition != 2 && licenseEdition != 1 && (serialNumberEdition == 2 || serialNumberEdition == 1)) {
				// no edition jar yet, but a standard or enterprise serial number is present
				Random rand = new Random();
				int i = rand.nextInt(Integer.MAX_VALUE);
				rg = i + "";
				String jarMachineName = "";
				try {
					jarMachineName = Encryptor.encrypt(rg, key, "DESede");
					
				} catch (Encryptor.InvalidParamsForEncryptionException e1) {
				} catch (RuntimeException e) {
			    	
			    }
				props.setProperty("rg", jarMachineName);
				LicenseEditionJar.write(serialNumberEdition, this.licenseFile, jarLoc + "/" +this.jarPrefix + rg + ".jar");
		  } 
	      else if(isUpsellKey(this.serialNumber) && new File(jarName).exists()) {
	  			if(licenseEdition == 1) {
	  				LicenseEditionJar.write(2, this.licenseFile, jarName);
	  			}
	  			
	  		}  
		  else if(jarName!=null && new File(jarName).exists() && licenseEdition== 0 && licenseEdition!=serialNumberEdition) {
				LicenseEditionJar.write(serialNumberEdition, this.licenseFile, jarName);
		  }
	  } 
    // Cleared here so that any later init() call counts as a change and is stored and propagated.
    this.startup = false;

    Calendar today = Calendar.getInstance();
    today.setTime(new Date());

    this.serialNumber = this.props.getProperty("sn");

    try
    {
      this.localAddress = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      CFLogs.SERVER_LOG.fatal(RB.getString(this, "LicenseService.message.invalidlocalhost") + e
        .getMessage());
    }

    try
    {
      // When the OEM utility class can be loaded and built, its serial replaces the one from
      // props; any failure leaves the props value.
      OEMLicense oem = (OEMLicense)Class.forName("coldfusion.runtime.OEMUtils").getDeclaredConstructor(new Class[0])
        .newInstance(new Object[0]);
      this.serialNumber = oem.get();
    }
    catch (Exception localException1) {
    }
    this.previousSerial = this.props.getProperty("previous_sn");
    CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
    ProductInfo keyInfo = parser.getProductInfo(this.serialNumber);
    try {
    	// A missing installtype throws NullPointerException here, which the catch turns into
    	// server type 1.
    	String installtype = this.props.getProperty("installtype");
    	if(installtype.equals("standalone")) {
    		this.serverType = 1;
    	}
    	else {
    		this.serverType = 2;
    	}
    }
    catch (Exception e) {
    	this.serverType = 1;
    }
    
    // Development builds measure the trial against a fixed expiry date rather than the install
    // date.
    if (devBuild) {
    	this.expiryDate.set(2016, 2, 1);
    	this.evalDays = daysUntil(this.expiryDate);
    	if (this.evalDays <= 0) {
    		this.expired = true;
    	}
    }

    // expiring and expired are both set only once the expiring serial's date has passed.
    if (isExpiringSN(this.serialNumber)) {
    	this.expiringDays = ((int)daysUntil(this.expiringDate));
    	if (this.expiringDays <= 0) {
    		this.expired = true;
    		this.expiring = true;
    	}
    }
    else {
    	this.expiring = false;
    }

    // A present key is classified only while validation after grace is on or grace has not ended.
    // Otherwise the server is treated as evaluating.
    if ((!isBlank(this.serialNumber)) && (getAfterGraceValidation() || !GracePeriod.hasGraceEnded(this.licenseDir))) {
    	if (isTrial(this.serialNumber)) {
    		// Trial keys granting extra days extend the trial: 30 extra days give an evalDays of
    		// 60.
    		int evalDaysForTrial = keyInfo.getExtraEvaluationDays();
    		if (evalDaysForTrial > 0) {
    			this.evaluating = true;
    			if (!devBuild) {
    				this.evalDays = (30 + evalDaysForTrial);
    			}
    		}
    	}
    	else if ((keyInfo.isExtension()) && (keyInfo.getExtensionDays() > 0)) {
    		int evalDaysForTrial = keyInfo.getExtensionDays();
    		this.trialSerial = this.props.getProperty("trial_sn");
    		ProductInfo trialKeyInfo = parser.getProductInfo(this.trialSerial);
    		evalDaysForTrial += trialKeyInfo.getExtraEvaluationDays();
    		this.evaluating = true;
    		this.extended = true;
    		if (!devBuild) {
    			this.evalDays = (30 + evalDaysForTrial);
    		}
    	}
    	else {
    		this.evaluating =false;
    		this.extended = false;
    	}
    	
    } else {
    	this.evaluating = true;
    	this.extended = false;
    }

    // Three outcomes: evaluation goes through checkEvaluation, a passed expiring serial gets the
    // developer edition, and every other case builds a paid edition below.
    if (this.evaluating) {
      checkEvaluation(today, keyInfo);
    }
    else if (this.expiring) {
      this.edition = new CFCurntVerDevLicense();
      this.expired = true;
    } else {
      if (!devBuild) {
        this.expired = false;
        if (isBlank(this.installCode)) {
          this.installCode = new Long(License.encodeInstallDate(today
            .getTime().getTime())).toString();
          this.installProps.setProperty("code", this.installCode);
        }
      }

      // Upgrade keys count only with a valid previous-key pair. Standard edition requires a server
      // type other than 2, and edition 4 (developer) is accepted only for non-upgrade keys.
      if (keyInfo.isUpgrade()) {
        if (isValidKeyPair(this.previousSerial, this.serialNumber))
        {
          if ((keyInfo.getEdition() == 1) && (getServerType() != 2))
            this.edition = new CFCurntVerStandardLicense(keyInfo);
          else if (keyInfo.getEdition() == 2)
            this.edition = new CFCurntVerEntLicense(keyInfo);
        }
      }
      else if (keyInfo.isValid()) {
        if ((keyInfo.getEdition() == 1) && (getServerType() != 2))
          this.edition = new CFCurntVerStandardLicense(keyInfo);
        else if (keyInfo.getEdition() == 2)
          this.edition = new CFCurntVerEntLicense(keyInfo);
        else if (keyInfo.getEdition() == 4) {
          this.edition = new CFCurntVerDevLicense(keyInfo);
        }
      }

      // A standard edition is withdrawn on a non-standalone app server and on Solaris or AIX,
      // falling back to developer.
      if (this.edition instanceof CFCurntVerStandardLicense) {
        if (!this.appServer.equals("standalone")) {
          this.edition = null;
        }

        if ((coldfusion.server.SystemInfo.isSolaris()) || (coldfusion.server.SystemInfo.isAIX()))
        {
          this.edition = null;
          CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.message.invalid.64bit", "Developer"));
        }
      }

      if (this.edition == null) {
        this.edition = new CFCurntVerDevLicense();
      }
    }

    // A non-blank key that fails isValidKey ends as developer whatever was chosen above.
    if ((!isBlank(this.serialNumber)) && (!isValidKey(this.serialNumber))) {
      this.edition = new CFCurntVerDevLicense();
    }
    // Evaluation reports the installer scenario key as success. The empty branch leaves
    // responseCode alone for blank keys, disabled post-grace validation or non-paid editions. Only
    // standard and enterprise keys go on to activation.
    if(this.evaluating) {
    	this.responseCode = Integer.valueOf(CFCurntVerDecoder.getInstance()._installerScenerioKey);
    } else if(!this.evaluating && isBlank(this.serialNumber) || 
    		!getAfterGraceValidation() || 
    		(!((this.edition instanceof CFCurntVerStandardLicense)) && !(this.edition instanceof CFCurntVerEntLicense))) {
    } else {
    	Integer code = Integer.valueOf(CFCurntVerDecoder.getInstance()._installerScenerioKey);
        this.yearlySku = Boolean.valueOf(keyInfo.isYearlySKU());
        // Completely offline keys succeed without contacting the licensing service, and usage
        // checking is switched off and its timer stopped.
        if(keyInfo.is_CompletelyOffline()) {
        	this.completelyOffline = true;
        	this.responseCode = code;
        	if( isCheckUsage() ) {
            	this.props.setProperty(checkUsageKey, Boolean.toString(false));
            	this.checkUsage = false;
            	UsageLoggerTimer itimer = UsageLoggerTimer.getTimer(Paths.get(licenseDir).getParent().toString());
            	itimer.stopSend();
            	itimer.stop();
            	// disable usage logging
            	CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.usageDisabled"));
            
            }
        }
        else {
        	// Tries the stored or online activation first. For non-yearly keys that still get 0, a
        	// stored offline response file named by afp is validated without its request file.
        	this.responseCode = resolveActivationCode(this.serialNumber, this.previousSerial, code);
        	if(this.responseCode == 0 && !isYearlySKU() && this.props.containsKey("afp")) {
        		this.responseCode = activationResponseCode(this.props.getProperty("afp"), Boolean.valueOf(false));
        	}
        	
        	// Anything but a code of at least 100 equal to the expected one reverts to the
        	// snapshot. If the restored edition is null, evaluation rules pick one.
        	if( this.responseCode >= 100 &&  this.responseCode.equals(code)) {
        		
        	}
        	else {
        		restoreState();
        		if(edition == null) {
        			checkEvaluation(today, keyInfo);
        		}
        	}
        }
    }
    
    if (!this.commandLineCompile) {
      CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.License", getEdition()));
    }

    // Lambda environments never write or propagate the license.
    if ((smmChanged)&&(!ServerlessUtil.isLambdaEnv())) {
      store(false);
      this.propagateLicense(jarName);
    }

    // A developer edition with no stored activation response stops the online usage logger.
    if(isDeveloper() && LicenseInfo.getInstance(this.licenseDir).readActivationResponse().isEmpty()
    		&& OnlineUsageLoggerTimer.isRunning())
    	OnlineUsageLoggerTimer.getInstance().stop();
    
    if(ServerlessUtil.isLambdaEnv()) {
    	
    	if(!isEnterprise() && !isStandard()) {
    		CFLogs.SERVER_LOG.error(RB.getString(this, "LicenseDataLog.message.lambda.LicenseInvalid"));
    	}
    	else ServerlessUtil.setIsValidLicense(true);
    }
    // Enterprise and developer editions get the full set of driver IDs, other editions the partial
    // set. NoSuchMethodError from a driver without these setters is ignored.
    try {
    	if (!isEnterprise() && !isDeveloper()) 
    		applyPartialOemIds();
      	else
      		applyFullOemIds();
    }catch(NoSuchMethodError ex) {
  	  
    }
    
    try {
        GraphingService gService = ServiceFactory.getNewGraphingService();
        if(gService != null)
        	gService.setUpWatermark();
    } catch(Exception ex) {
    	
    } 
    
    // Listeners hear of edition changes only from the second init() onwards.
    if(this.initialized) {
    	FeatureRouter.getInstance().onEditionChanged();
    }
    
    startComplianceCheck();
    this.initialized = true;
  }

  /**
   * Sets the install date, expiry date and lte, then picks the edition for an evaluating server.
   * Trial or extension keys inside their window get an enterprise edition built from the key; a
   * passed window gives developer and marks expired; otherwise a plain enterprise evaluation.
   */
  private void checkEvaluation(Calendar today, ProductInfo keyInfo)
  throws ServiceException
  {
    if (!devBuild) {
      // Without an install code, today becomes the install date and is encoded as a new code. An
      // undecodable code marks the license expired.
      if (isBlank(this.installCode)) {
          this.installCode = new Long(License.encodeInstallDate(today
            .getTime().getTime())).toString();
          this.installProps.setProperty("code", this.installCode);
          this.installDate = today;
      } else {
        try {
          this.installDate.setTime(License.decodeInstallDate(Long
            .parseLong(this.installCode)));
        } catch (Exception e) {
          this.expired = true;
        }

      }

    }

    try
    {
      if (!devBuild && !ServerlessUtil.isLambdaEnv()) {
        this.expiryDate.setTime(this.installDate.getTime());
        // Field 5 is Calendar.DATE, so the expiry falls evalDays calendar days after install:
        // installed on the 1st with 30 days gives the 31st.
        this.expiryDate.add(5, this.evalDays);
        this.props.setProperty("lte",expiryDate.getTimeInMillis()+"");
        // A clock earlier than the install date is logged and treated as expired.
        if (today.before(this.installDate)) {
          CFLogs.SERVER_LOG.info(new LicenseInconsistentDateException());
          this.expired = true;
        }
      }

      if (((isTrial(this.serialNumber)) || (isTrialExt(this.serialNumber)))
          && (today.before(this.expiryDate)) && (today.after(this.installDate))) {
        this.edition = new CFCurntVerEntLicense(keyInfo);
        this.evaluating = true;
        this.expired = false;
      }
      else if ((this.expired) || (today.after(this.expiryDate))) {
        this.edition = new CFCurntVerDevLicense();
        this.expired = true;
      } else {
        this.evaluating = true;
        this.expired = false;
        this.edition = new CFCurntVerEntLicense();
      }
    } catch (Exception e) {
      CFLogs.SERVER_LOG.fatal(e);
      throw new ServiceException(e);
    }
  }

  /**
   * Each scan listener is told to stop and interrupted before the base service stops.
   */
  public void stop() throws ServiceException
  {
    if (this.scanThreads != null) {
      for (int i = 0; i < this.scanThreads.length; i++) {
        this.scanThreads[i].stopListening();
        this.scanThreads[i].interrupt();
      }
    }
    super.stop();
  }

  /**
   * Scans run only for licensed, non-developer servers outside command-line compiles, with
   * listening on and the scan not disabled.
   */
  private void startComplianceCheck() {
    if ((!disableScan) && (this.listen) && (!this.evaluating) && (!isDeveloper()) && (!this.commandLineCompile))
      new ComplianceScanThread().start();
  }

  /**
   * Result handed to callers: responseCode 0 for failure, and instanceList holding the instances
   * that failed to restart, or null.
   */
  public class LicensingResult {
	  public Integer responseCode;
	  public String[] instanceList;
	  
	  public LicensingResult(Integer responseCode, String[] instanceList) {
		  this.responseCode = responseCode;
		  this.instanceList = instanceList;
	  }
  }
  
 
  
  public boolean isCheckPeriodically() {
	  return this.checkPeriodically;
  }
  public void setCheckPeriodically(boolean checkPeriodically) {
	  this.checkPeriodically = checkPeriodically;
  }
  
  public boolean isCheckUsage() {
	  return this.checkUsage;
  }
  /**
   * Yearly SKUs cannot turn usage checking off and completely offline keys cannot turn it on; both
   * requests are ignored. Only a real change marks the settings changed.
   */
  public void setCheckUsage(boolean active) {
	  // do not update checkUsage flag for yearly
	  if(!active && isYearlySKU()) return;
	  else if(active && this.completelyOffline) return;
	  else {
	      if(active != this.checkUsage) {
	    	  this.checkUsage = active;
	    	  this.settingsChanged = true;
	      }	  
	  }
  }
  
  public boolean isAutoRestartInstances() {
	  return this.autoRestartInstances;
  }
  public void setAutoRestartInstances(boolean flag) {
	  this.autoRestartInstances = flag;
  }
  
  public int getInterval() {
	  return this.interval;
  }
  public void setInterval(int interval) {
	  this.interval = interval;
  }
  public String getFromEmail() {
	  return this.fromEmail;
  }
  public void setFromEmail(String fromEmail) {
	  this.fromEmail = fromEmail; 
  }
  public String getEmails() {
	  return this.emails;
  }
  public void setEmails(String emails) {
	  this.emails = emails;
  }
  
  public Boolean getCompletelyOffline() {
	  return this.completelyOffline;
  }
  
  /**
   * Copies the six settings into props, stores them with a central-config push and answers 1. When
   * usage checking changed, logging is restarted or stopped, and the license is propagated and
   * instances restarted. Any exception answers 0.
   */
  public LicensingResult saveSettings() {
	  LicensingResult ld = new LicensingResult(0, null);
	  try {
		  this.props.setProperty(this.checkPeriodicallyKey, Boolean.toString(this.isCheckPeriodically()));
		  this.props.setProperty(this.intervalKey, Integer.toString(this.getInterval()));
		  this.props.setProperty(this.emailsKey, this.getEmails());
		  this.props.setProperty(this.fromEmailKey, this.getFromEmail());
		  this.props.setProperty(this.checkUsageKey, Boolean.toString(this.isCheckUsage()));
		  this.props.setProperty(this.autoRestartKey, Boolean.toString(this.isAutoRestartInstances()));
		  store(true);
		  
		  ld.responseCode = 1;
		  
		  if(this.settingsChanged) {
			  
			  if(this.isCheckUsage()) {
				// The timer fires immediately and then every 1440 minutes (86,400,000 ms, one
				// day), or every 5 minutes on Lambda.
				int logInterval = ServerlessUtil.isLambdaEnv() ? 5 : 1440;
				UsageLoggerTimer timer = UsageLoggerTimer.getTimer(Paths.get(licenseDir).getParent().toString());
				Timer t = new Timer();
				t.scheduleAtFixedRate(timer, 0, logInterval * 60 * 1000);
				LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);
				try {
					// Usage sending restarts from the stored cfLicense.json; a missing or
					// unreadable file only prints a stack trace.
					client.startUsageSending(new String(Files.readAllBytes(
							Paths.get(client.getLicFolder()+ File.separator + "cfLicense.json"))));
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.usageEnabled"));
			}
			else {
				// disable usage logging
				UsageLoggerTimer itimer = UsageLoggerTimer.getTimer(Paths.get(licenseDir).getParent().toString());
				itimer.stopSend();
				itimer.stop();
				CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.usageDisabled"));
			}
			  
			  ld.responseCode = 1;
			  this.settingsChanged = false;
			  propagateLicense(this.getInstallCodeFile());
			  ld.instanceList = restartInstances();
		  }
	  } catch(Exception e) { 
		  ld.responseCode = 0;
		  CFLogs.SERVER_LOG.error("error writing update settings - " + e.getMessage());
	  }
	  return ld;
	
  }
  
  public boolean isValid()
  {
    return this.edition.isValid();
  }

  public int getMajorVersion()
  {
    return this.edition.getMajorVersion();
  }

  /**
   * Parses the install code, so a null or non-numeric code throws here.
   */
  public Date getInstallDate() {
    return License.decodeInstallDate(Long.parseLong(this.installCode));
  }

  /**
   * Only development builds and evaluating servers report the real expiry; every other case
   * returns the current time.
   */
  public Date getExpirationDate() {
    if (devBuild) return this.expiryDate.getTime();

    if (this.evaluating) {
      try {
        return this.expiryDate.getTime(); } catch (Exception e) {
      }
    }
    return new Date();
  }
  public Calendar get_expDate() {
	  return expiryDate;
  }
  public void set_expDate(Calendar expiryDate) {
	  this.expiryDate = expiryDate;
  }
  public int getEvalDays() {
    return this.evalDays;
  }

  public long getEvalDaysLeft() {
    if (devBuild) return expiryDaysLeft();

    return remainingEvalDays();
  }

  /**
   * Counts whole days since install, truncating. Installed 10.5 days ago with evalDays 30,
   * daysPassed is 10 and 20 days remain; past the end it returns 0.
   */
  private long remainingEvalDays()
  {
    Date today = new Date();
    long milisPassed = today.getTime() - this.installDate.getTime().getTime();
    long daysPassed = milisPassed / 86400000L;
    if (daysPassed < this.evalDays) {
      return this.evalDays - daysPassed;
    }
    return 0L;
  }

  /**
   * Difference in day-of-year plus 365 per year of difference, so leap days are ignored. Today day
   * 360, end day 10 of next year: 10 - 360 + 365 = 15.
   */
  private int daysUntil(Calendar lEndDate)
  {
    Calendar lCalendar = Calendar.getInstance();
    lCalendar.setTime(new Date());
    int lCurrentYear = lCalendar.get(1);

    int lDiffYears = lEndDate.get(1) - lCurrentYear;
    return lEndDate.get(6) - lCalendar.get(6) + 365 * lDiffYears;
  }

  private long expiryDaysLeft()
  {
    int days = daysUntil(this.expiryDate);
    if (days < 0) {
      days = 0;
    }
    return days;
  }

  private long expiringDaysLeft()
  {
    int days = daysUntil(this.expiringDate);
    if (days < 0) {
      days = 0;
    }
    return days;
  }
  
  public boolean isExpired() {
    return this.expired;
  }

  /**
   * An unexpired evaluation reports the evaluation label whatever edition object is held.
   */
  public String getEdition() {
    if ((this.evaluating) && (!this.expired)) {
      return RB.getString(this, "License.Edition-eval");
    }
    return this.edition.getEdition();
  }

  public boolean isEnterprise() {
    return this.edition instanceof CFCurntVerEntLicense;
  }

  public boolean isStandard() {
    return this.edition instanceof CFCurntVerStandardLicense;
  }

  public boolean isDeveloper() {
    return this.edition instanceof CFCurntVerDevLicense;
  }

  public boolean isUpgrade() {
    return this.edition.isUpgrade();
  }

  public boolean isEducational() {
    return this.edition.isEducational();
  }

  public boolean isExt() {
    return this.extended;
  }

  public boolean isDevNet() {
    return this.devNet;
  }

  public boolean isVolume() {
    return this.edition.isVolume();
  }

  public Map getProperties() {
    return this.props;
  }

  public String getOSPlatform() {
    return this.edition.getOSPlatform();
  }

  public String getAppServerPlatform() {
    // Type-1 servers report "default"; others report the app server's type name.
    if (getServerType() == 1) {
      return "default";
    }
    return AppServerUtils.getAppServerTypeName();
  }

  public String getVendor()
  {
    return this.vendor;
  }

  public long getVerityLimit() {
    return this.edition.getVerityLimit();
  }

  public int getServerType() {
    return this.serverType;
  }

  public boolean allowJSP() {
    return this.edition.allowJSP();
  }

  public boolean allowCFImport() {
    return this.edition.allowCFImport();
  }

  public boolean allowSandboxSecurity() {
    return this.edition.allowSandboxSecurity();
  }

  public int getCPUNumber() {
    return this.edition.getCPUNumber();
  }

  public boolean isSingleIP() {
    return this.edition.isSingleIP();
  }

  public boolean allowAdvMgmt() {
    return this.edition.allowAdvMgmt();
  }

  public boolean allowOracleOEM() {
    return this.edition.allowOracleOEM();
  }

  public boolean allowSybaseOEM() {
    return this.edition.allowSybaseOEM();
  }

  public boolean allowInformixOEM() {
    return this.edition.allowInformixOEM();
  }

  public boolean allowDB2OEM() {
    return this.edition.allowDB2OEM();
  }

  public boolean allowFastMail() {
    return this.edition.allowFastMail();
  }

  public boolean allowEventService()
  {
    return this.edition.allowEventService();
  }

  private boolean isBlank(String str)
  {
    return (str == null) || (str.length() == 0);
  }

  /**
   * The local address and localhost are always admitted. An unseen host takes a free slot, and
   * otherwise a host must match a slot. A name that does not resolve leaves address null, and the
   * resulting exception returns false.
   */
  public boolean isValidIP(String host)
  {
    try
    {
      InetAddress address = null;
      try {
        address = InetAddress.getByName(host);
      } catch (UnknownHostException e) {
        CFLogs.SERVER_LOG.fatal(RB.getString(this, "LicenseService.message.invalidip") + e.getMessage());
      }
      if (address.equals(this.localAddress))
        return true;
      if (matchesHost(address, "localhost"))
        return true;
      if (hasFreeIpSlot(address)) {
        addAllowedIp(host);
        return true;
      }
      for (int i = 0; i < this.allowedIps.length; i++) {
        if ((this.allowedIps[i] != null) && (matchesHost(address, this.allowedIps[i]))) {
          return true;
        }
      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  /**
   * Comma-joins the filled slots in order, or returns null when both are empty.
   */
  public String getAllowedIp() {
    this.allowedIpList = null;
    for (int i = 0; i < this.allowedIps.length; i++) {
      if ((this.allowedIps[i] != null) && (this.allowedIpList == null)) {
        this.allowedIpList = this.allowedIps[i];
      }
      else if (this.allowedIps[i] != null) {
        this.allowedIpList = (this.allowedIpList + "," + this.allowedIps[i]);
      }
    }
    return this.allowedIpList;
  }

  private void addAllowedIp(String host)
  {
    for (int i = 0; i < this.allowedIps.length; i++)
      if (this.allowedIps[i] == null) {
        this.allowedIps[i] = host;
        return;
      }
  }

  /**
   * False when the host already holds a slot, so isValidIP falls through to the matching loop.
   * True only while a slot is empty.
   */
  private boolean hasFreeIpSlot(InetAddress address)
  {
    for (int i = 0; i < this.allowedIps.length; i++) {
      if ((this.allowedIps[i] != null) && (matchesHost(address, this.allowedIps[i])))
        return false;
    }
    for (int i = 0; i < this.allowedIps.length; i++) {
      if (this.allowedIps[i] == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Frees only the first slot matching the address.
   */
  public void removeIp(InetAddress address)
  {
    for (int i = 0; i < this.allowedIps.length; i++)
      if ((this.allowedIps[i] != null) && (matchesHost(address, this.allowedIps[i]))) {
        this.allowedIps[i] = null;
        break;
      }
  }

  /**
   * Matches when any address the name resolves to equals the given one. Resolution failures are
   * logged and count as no match.
   */
  private boolean matchesHost(InetAddress address, String host)
  {
    try {
      InetAddress[] addressList = InetAddress.getAllByName(host);

      for (int i = 0; i < addressList.length; i++)
        if (address.equals(addressList[i])) {
          return true;
        }
    } catch (UnknownHostException e) {
      CFLogs.SERVER_LOG.fatal(RB.getString(this, "LicenseService.message.invalidip") + e.getMessage());
    }

    return false;
  }

  private void applyFullOemIds() {
    MacromediaDriver.setSybaseID("OEM_ID_PLACEHOLDER");
    MacromediaDriver.setOracleID("OEM_ID_PLACEHOLDER");
    MacromediaDriver.setInformixID("OEM_ID_PLACEHOLDER");
    MacromediaDriver.setDB2ID("OEM_ID_PLACEHOLDER");
    MacromediaDriver.setSQLServerID("OEM_ID_PLACEHOLDER");
    MacromediaDriver.setSequeLinkID("OEM_ID_PLACEHOLDER");
    CFDataSource.setOEMID("OEM_ID_PLACEHOLDER");
    MacromediaDriver.setMySQLID("OEM_ID_PLACEHOLDER");
  }

  /**
   * Unlike the full set, this blanks the Sybase, Oracle, Informix and DB2 driver IDs.
   */
  private void applyPartialOemIds() {
    MacromediaDriver.setSybaseID("");
    MacromediaDriver.setOracleID("");
    MacromediaDriver.setInformixID("");
    MacromediaDriver.setDB2ID("");
    MacromediaDriver.setSQLServerID("OEM_ID_PLACEHOLDER");
    MacromediaDriver.setSequeLinkID("OEM_ID_PLACEHOLDER");

    CFDataSource.setOEMID("OEM_ID_PLACEHOLDER");
    MacromediaDriver.setMySQLID("OEM_ID_PLACEHOLDER");
  }

  public void runAsCommandLineCompile(boolean enable) {
    this.commandLineCompile = enable;
  }

  /**
   * Asks the discovery multicast for servers and groups the answers by license key. Groups are
   * numbered "1", "2" and so on, each holding its machines sorted by MachineName without regard to
   * case.
   */
  public static Map runScan()
  throws IOException
  {
    MulticastSender.SnifferResults results = MulticastSender.findServers(scanGroup(), 4000, (byte) 1);

    Map licenses = new HashMap();

    int pos = 1;
    Iterator keys = results.keys();
    while (keys.hasNext()) {
      String nextKey = (String)keys.next();

      Set machines = results.getMachinesForLicense(nextKey);
      Vector machineNames = new Vector();

      for (Iterator machinesIterator = machines.iterator(); machinesIterator.hasNext(); ) {
        MulticastSender.MachineInfo machineInfo = (MulticastSender.MachineInfo)machinesIterator.next();

        Map m = new StructBean(machineInfo);

        machineNames.add(m);
      }

      Collections.sort(machineNames, new MachineComparator());

      licenses.put(String.valueOf(pos++), machineNames);
    }

    return licenses;
  }

  public void sortMachinesList(List machineNames) {
    Collections.sort(machineNames, new MachineComparator());
  }
  public long getLastModified() {
	  return this.lastModified;
  }
  /**
   * Only trims: null stays null and a blank string becomes "", not null.
   */
  private String trimToNull(String str) {
	  return str!=null?str.trim():str;
  }
  // Returns the UUID of this machine
  public String getMachineUUID() {
		CFUuidUtils getUUID = new CFUuidUtils();
		return getUUID.getSecondaryUuid(getUUID.getUUIDForSystem());
  }
  /**
   * True only when the jar records edition 1 or 2 and the key decodes to a different edition. A
   * jar edition 1 with an enterprise key gives true; a jar edition 0 gives false. Sleeps a second
   * like isValidKey.
   */
  public boolean isNotAllowedPath(String key) {
	  String jarDir = this.licenseFile.getParent();
	  String jarLoc = this.props.getProperty("rg");
	  String decryptKey = Encryptor.generate3DesKey(this.encryptionKey);
	  if(jarLoc != null ) {
			try {
				jarLoc = Encryptor.decrypt( jarLoc,
					decryptKey, "DESede");
				if ( jarLoc != null) {
					jarLoc = jarDir + "/" + this.jarPrefix + jarLoc + ".jar";
				}
		  	    
			} catch (Encryptor.InvalidParamsForEncryptionException e) {
			} catch (RuntimeException e) {
		    	
		    }
			} else {
				File[] jars = new File(jarDir).listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if(name.contains(jarPrefix)) {
							return true;
						}
						return false;
					}
				});
				if(jars != null && jars.length>0) {
					jarLoc = jars[0].toString();
				}
			}
		int licenseEdition = new LicensePropsLoad().load(this.licenseFile.getParent(), jarLoc);
		key = trimToNull(key);

	    try
	    {
	      Thread.sleep(1000L);
	    }
	    catch (InterruptedException localInterruptedException) {
	    }
	    CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
	    ProductInfo keyInfo = parser.getProductInfo(key.trim());
	    if(!((licenseEdition == 2 || licenseEdition == 1) && licenseEdition != keyInfo.getEdition())) {
	    	return false;
	    }
	    else
	    	return true;
  }
  
  /**
   * True when rg is present but its decrypted jar file is missing, or when rg is empty. No rg at
   * all gives false.
   */
  public boolean isModified() {
	  String jarLoc = this.licenseFile.getParent();
	  String rg = this.props.getProperty("rg");
	  String jarName = null;
	  String decryptKey = Encryptor.generate3DesKey(this.encryptionKey);
	  if(rg != null ) {
			try {
				jarName = Encryptor.decrypt( rg,
					decryptKey, "DESede");
				if ( jarName != null) {
					jarName = jarLoc + "/" + this.jarPrefix + jarName + ".jar";
				}
		  	    
			} catch (Encryptor.InvalidParamsForEncryptionException e) {
			} catch (RuntimeException e) {
		    	
		    }
			}
		if ((rg != null && jarName != null && !new File(jarName).exists()) || (rg != null && rg.equals(""))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes an offline activation request for a valid, non-yearly key as
	 * "<requestId>-request.json" under the license folder and returns its absolute path. It
	 * returns null for invalid or yearly keys and on any failure.
	 */
	public String generateOfflineRequest(String license_key, String previousKey) {
		String filePath=null;
		if(license_key != null && isValidKey(license_key)) {
			if(CFCurntVerDecoder.getInstance().getProductInfo(license_key).isYearlySKU()) {
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.offlineActivation.errorNotAllowed"));
				return filePath;
			}
			try {
				LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);
				LicenseActivateRequestPojo request_data = client.createLicenseActivateRequest(toCleanKey(license_key),toCleanKey(previousKey));
				request_data.setMode("OFFLINE");
				request_data.setRequest_time( Instant.now().toEpochMilli());
				ObjectMapper mapper = new ObjectMapper();
				// Field visibility ANY serializes the request's fields directly, without needing
				// getters.
				mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
				String content = mapper.writeValueAsString(request_data);
				JSONObject requestObj = new JSONObject();
				// The request is wrapped as {"data": ...}; activationResponseCode and
				// isPendingOfflineRequest read it back through that key.
				requestObj.put("data", new JSONObject(content));
				
				CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.offlineActivation.offlineRequestData", requestObj.toString()));
				
				String requestID = request_data.getRequest_id();
				client = LicenseInfo.getInstance(this.licenseDir);
				File json_req = new File(client.getLicFolder()+ File.separator + requestID + "-request.json");
				File parent = new File(json_req.getParent());
				if (!parent.exists()){
					parent.mkdirs();
				}
				try(PrintWriter out = new PrintWriter(json_req)) {
					out.println(requestObj.toString());
				}
				filePath = json_req.getAbsolutePath();
			} catch (Exception e) {
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.offlineActivation.errorRequestGeneration", e));				
			}
		}
		
		return filePath;
	}
	
	public String generateOfflineRequest(String license_key) {
		return generateOfflineRequest(license_key, null);
	}
					
	public LicensingResult activateCFWithOfflineResponse(String license_key, String responseFilePath) throws Exception {
		return activateCFWithOfflineResponse(license_key, null, responseFilePath);
	}
	public Integer activateCFWithOfflineResponseForServerless(String responseFilePath) throws Exception {
		return activateCFWithOfflineResponse(this.serialNumber, this.previousSerial, responseFilePath).responseCode;
	}
	
	/**
	 * Codes below 100 from validation (0, 1, 2 or 3) are returned unchanged. A good response is
	 * copied to cfLicense.json, recorded in afp, and activated through activateNow. When that
	 * yields the same code, every pending request file is deleted. On Lambda the stored keys
	 * replace the arguments.
	 */
	public LicensingResult activateCFWithOfflineResponse(String license_key, String previousKey, String responseFilePath) throws Exception {
		LicensingResult licensingResult = new LicensingResult(0, null);
		
		if(ServerlessUtil.isLambdaEnv()) {
			license_key = this.serialNumber;
			previousKey = this.previousSerial;
		}
		Integer code = activationResponseCode(responseFilePath, Boolean.valueOf(true));
		if(code >= 100){
			String content = new String(Files.readAllBytes(Paths.get(responseFilePath)));
			LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);
			File json_req = new File(client.getLicFolder()+ File.separator + "cfLicense.json");
			
			try(PrintWriter out = new PrintWriter(json_req)) {
				out.println(content);
			}
			this.props.setProperty("afp", json_req.getAbsolutePath());
			licensingResult = activateNow(license_key, previousKey);
			if(code.equals(licensingResult.responseCode)) {
				File licenseDir = new File(client.getLicFolder());
				for(File licenseFile: licenseDir.listFiles()) {
					if(licenseFile.getName().endsWith("-request.json")) {
						licenseFile.delete();
					}
				}
			}
		}else {
			licensingResult.responseCode = code;
			return licensingResult;
		}
		return licensingResult;
	}
	
	// Validates an activation response file; with checkRequest set, the matching offline request file and its age are checked too.
	private Integer activationResponseCode(String activation_response, Boolean checkRequest) {
		Integer responseCode = Integer.valueOf(0);
		try {	
			ObjectMapper mapper = new ObjectMapper();
			String prettyPrintResponse = new String(Files.readAllBytes(Paths.get(activation_response)));
			LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);
			responseCode = client.getScenarioKeyifValidActivation(prettyPrintResponse);
			if(responseCode == 0) 
				return 0;
			LicenseActivateResponsePojo response_data =  mapper.readValue(prettyPrintResponse,
					LicenseActivateResponsePojo.class);
			LicenseActivateResponsePojo.LicenseActivateResponsePojoData res_data = response_data.getLicenseActivateResponsePojoData();
			// check request file
			
			if(checkRequest) {
				String requestID = res_data.getRequestId();
				client = LicenseInfo.getInstance(this.licenseDir);
				String requestFile = client.getLicFolder()+ File.separator +requestID + "-request.json";
				File f = new File(requestFile);
				
				if(!f.isFile()) {
					CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.offlineActivation.errorFileNotFound", requestFile));
					return 1;
				}
				String offlineRequest = 
				    new String(Files.readAllBytes(Paths.get(requestFile)));
				JSONObject requestObj = new JSONObject(offlineRequest);
				LicenseActivateRequestPojo request_data = 
						mapper.readValue(requestObj.get("data").toString(), LicenseActivateRequestPojo.class);
				
				// 259,200,000 ms is 72 hours. A request made at time T and answered at T + 73
				// hours gets code 2.
				if(Instant.now().toEpochMilli() > (request_data.getRequest_time() + 259200000L)) {
					CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.offlineActivation.errorTimeLimitExceeded"));
					return 2;
				}
			}
			// check uuid and validity
			String uuid = getMachineUUID();
			if(!response_data.getLicenseActivateResponsePojoData().getIdentifier().equals(uuid)) {
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.offlineActivation.errorRequestResponseMismatch"));
				responseCode = 3;
			}
		}catch(Exception e) {
			CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.offlineActivation.errorResponseException", e));
			responseCode = 0;
		}
		
		return responseCode;
	}
	
	/**
	 * Returns the expected code when the stored activation response already matches it. Otherwise
	 * it activates online if the service is reachable. If unreachable, a yearly SKU still in grace
	 * has the grace end set and gets the expected code, and every other case gets 0.
	 */
	private Integer resolveActivationCode(String licenseKey, String previousKey, Integer code) {
		Integer responseCode = Integer.valueOf(0);
		LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);

		
		if(ServerlessUtil.isLambdaEnv()) {
			// On Lambda only a saved code equal to the expected one counts; any other value gives
			// 0.
			Integer savedResponseCode = client.getScenarioKeyifValidLambdaActivation("/var/task/cfusion/lib/ResponseCode.json");
			// the saved response code is only accepted when it matches the expected one
			if(savedResponseCode.equals(code))
				return savedResponseCode;
			else
				return 0;
		}
		responseCode = client.getScenarioKeyifValidActivation(client.readActivationResponse());
		if(!responseCode.equals(code)) {
			CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.previousActivationInvalid"));
			responseCode = 0;
			
			initiating = client.isLicensingServiceReachable();
			if(initiating) {
				CFLogs.LICENSINGDATA_LOG.info(RB.getString(this, "LicenseDataLog.message.initiatingActivation"));
				responseCode = client.activate(toCleanKey(licenseKey), toCleanKey(previousKey));
				// A successful online attempt by a yearly SKU during grace resets the grace state.
				if(isYearlySKU() && GracePeriod.inGracePeriod()) {
					GracePeriod.resetGrace(this.licenseDir);
				}
				
			} else {
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.licensingServerUnreachable"));
				if(isYearlySKU()) {
					if(!GracePeriod.hasGraceEnded(this.licenseDir) && GracePeriod.inGracePeriod()) {
						// Grace end is now plus graceMinutes: with the default 21600 that is 15
						// days ahead.
						long gracePeriod = Instant.now().toEpochMilli() + TimeUnit.MINUTES.toMillis(graceMinutes);
						GracePeriod.handleGrace(this.licenseDir, gracePeriod);
						CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.offlineActivation.errorNotAllowed"));
						return Integer.valueOf(CFCurntVerDecoder.getInstance()._installerScenerioKey);
					}else return 0;
				}
			}
		}
		return responseCode;
	}

	/**
	 * Strips dashes and builds the result from the character array after the if__2 call. Null
	 * input, or a.a.a.b thrown, gives null.
	 */
	private String toCleanKey(String key) {
		if(key == null)
			return key;
		String toptemp;
		try {
			toptemp = key.replace("-", "");
			a.a.a.i encryptor;
			encryptor = new a.a.a.i(185);
		    char target[] = toptemp.toCharArray();
		    encryptor.if__2(target);
		    String returnTop = new String(target);
		    return returnTop;
		} catch (a.a.a.b e) {
			return null;
		}
	}
	
	/**
	 * Blank keys and yearly SKUs cannot be activated offline.
	 */
	public Boolean canActivateOffline(String license_key) {
		if(isBlank(license_key))
			return false;
		CFCurntVerDecoder parser = CFCurntVerDecoder.getInstance();
		ProductInfo keyInfo = parser.getProductInfo(license_key);
		if(keyInfo.isYearlySKU())
			return false;
		return true;
	}
	
	/**
	 * True when any request file in the license folder is younger than 72 hours. Files at or past
	 * that age are skipped.
	 */
	public Boolean isPendingOfflineRequest() {
		LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);
		File licenseDir = new File(client.getLicFolder());
		for(File licenseFile: licenseDir.listFiles()) {
			if(licenseFile.getName().endsWith("-request.json")) {
				try {
					JSONObject requestObj = new JSONObject(new String(Files.readAllBytes(
							Paths.get(licenseFile.getAbsolutePath()))));
					LicenseActivateRequestPojo request_data = 
							new ObjectMapper().readValue(requestObj.get("data").toString(), LicenseActivateRequestPojo.class);
					if(Instant.now().toEpochMilli() >= (request_data.getRequest_time() + 259200000L))
						continue;
					return true;
				}catch(Exception e) {
					return false;
				}
			}
		}
		return false;
	}
	
	public String getDeploymentType() {
		SystemInfo deployType = new SystemInfo();
		deployType.setCFSystemInfo(this.licenseDir);
		return String.valueOf(deployType.getDeploymentType());
	}
	
	/**
	 * Matches the type without regard to case after trimming, then maps it to the enum by
	 * upper-casing and replacing spaces: "disaster recovery" becomes DISASTER_RECOVERY. Other
	 * values throw IllegalArgumentException.
	 */
	public String setDeploymentType(String dType) {
		SystemInfo deployType = new SystemInfo();
		String deployValue;
		switch(dType.toUpperCase().trim()) {
			case "DEVELOPMENT": deployValue = "Development";break;
			case "TESTING": deployValue = "Testing";break;
			case "STAGING": deployValue = "Staging";break;
			case "DISASTER RECOVERY": deployValue = "Disaster Recovery";break;
			case "PRODUCTION": deployValue = "Production";break;
			default: throw new IllegalArgumentException("Not a valid Deployment Type. Valid values are Development, Testing, Staging, Production and Disaster Recovery.");
		}
		deployType.setDeploymentType(this.licenseDir, LicenseDeploymentType.DeploymentType.valueOf(deployValue.toUpperCase().replace(' ', '_')));
		return String.valueOf(deployType.getDeploymentType());
	}
	
	public HashMap<String, Object> getUsageDataForAdmin(Long from, Long till) {
		String machineId = getMachineUUID();
		LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);
		return client.getAdminUsageDataFromServer(machineId, from, till);
	}
	
	/**
	 * Runs only from the cfusion instance. For every local instance it copies cfLicense.json into
	 * bin/.config, copies the edition jar into lib, and writes props as lib/license.properties. A
	 * failure for one instance is logged and the rest still run.
	 */
	private Boolean propagateLicense(String locaJarFile) {
		if(!this.inCfusionDir()) return false;
		SystemInfo deployType = new SystemInfo();
		deployType.setCFSystemInfo(this.licenseDir);
		Set clusters = deployType.getLocalInstancesSet();
		LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);
		for(Iterator i = clusters.iterator(); i.hasNext();) {
			Pair<String, String> cluster = (Pair<String, String>)i.next();
			FileOutputStream os = null;
			try {
				if((new File(client.getLicFolder()+ File.separator + "cfLicense.json")).exists()) {
					(new File(cluster.getValue()+ File.separator + "bin"+ File.separator + ".config"+ File.separator)).mkdirs();
					FileUtils.copy(client.getLicFolder()+ File.separator + "cfLicense.json", 
							cluster.getValue()+ File.separator + "bin"+ File.separator + ".config"+ File.separator + "cfLicense.json");
				}
				// copy the edition jar
				if(locaJarFile!=null && (new File(locaJarFile)).exists()) {
					FileUtils.copy(locaJarFile,cluster.getValue()+ File.separator + "lib" + File.separator +(new File(locaJarFile)).getName());
				}
				os = new FileOutputStream(cluster.getValue()+ File.separator + "lib" + File.separator + "license.properties");
		        this.props.store(os, "CF License File");
		    } catch (Exception e) {
		    	CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.licensePropagationFail", cluster.getValue()));  	
		    }
			finally {
		      if (os != null) {
		        try {
		          os.close();
		        }
		        catch (IOException e) {
		        }
		      }
		    }
		}
		return true;
	}
	
	
/**
 * Records every field restoreState reads back, so the two must be changed together.
 */
private void saveState() {
	this.state = new LicenseServiceState();	
	this.state.set_evalDays(this.evalDays);
	this.state.set_entEvalDays(this.expiringDays);
	this.state.set_hiddenProps(this.installProps);
	this.state.set_props(this.props);
	this.state.set_license(this.edition);
	this.state.set_eval(this.evaluating);
	this.state.set_isExpireSN(this.expiring);
	this.state.set_expired(this.expired);
	this.state.set_isExt(this.extended);
	this.state.set_installDate(this.installDate);
	this.state.set_expDate(this.expiryDate);
	this.state.set_SNExpDate(this.expiringDate);
  }
/**
 * Does nothing until a snapshot exists.
 */
private void restoreState() {
	if(this.state == null)
		return;
	this.evalDays = this.state.get_evalDays();
	this.expiringDays = state.get_entEvalDays();
	this.installProps = state.get_hiddenProps();
	this.props = state.get_props();
	this.edition = state.get_license();
	this.evaluating = state.is_eval();
	this.expiring = state.is_isExpireSN();
	this.expired= state.is_expired();
	this.extended = state.is_isExt();
	this.installDate = state.get_installDate();
	this.expiryDate = state.get_expDate();
	this.expiringDate = state.get_SNExpDate();
  }
  /**
   * Also refreshes serialNumber from props. With a blank serial the last cached flag is returned.
   */
  public boolean isYearlySKU() {
	this.serialNumber = this.props.getProperty("sn");
	if(this.serialNumber != null && !this.serialNumber.isEmpty())
		this.yearlySku = CFCurntVerDecoder.getInstance().getProductInfo(this.serialNumber).isYearlySKU(); 
	return this.yearlySku;
  }
  
  public boolean inGracePeriod() {
	  return GracePeriod.inGracePeriod();
  }
  
  /**
   * -1 outside grace and 0 once the end has passed. Otherwise whole days left plus one: 36 hours
   * left gives 1 + 1 = 2.
   */
  public Long graceTimeLeft() {
	  Long timeLeft = -1L;
	  Long timeLeftDays = -1L;
	  Long currentTime = Instant.now().toEpochMilli();
	  if(inGracePeriod()) {
		  timeLeft = Long.valueOf(GraceTimer.getEndTime()) - currentTime;
		  if(timeLeft <= 0) {
			  timeLeftDays = 0L;
			  timeLeft = 0L;
		  }
		  else {
			  timeLeftDays = TimeUnit.MILLISECONDS.toDays(timeLeft) + 1L;
		  }
	  }
	  return timeLeftDays;
  }
  
  /**
   * Completely offline installs report online without a network check.
   */
  public boolean isServerOnline() {
	  if(this.completelyOffline == true)
		  return true;
	  LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);
	  return client.isLicensingServiceReachable();
  }
  
  /**
   * Needs the cfusion instance, a serial and a stored activation response. It posts an init
   * request, clears local licensing, resets the license, removes instance config directories and
   * restarts instances, then posts a fin request. Code 1 comes back only when fin is answered; the
   * local reset has already happened by then.
   */
  public LicensingResult deactivateNow() {
	  LicensingResult ld = new LicensingResult(0, null);
	  if(!inCfusionDir()) return ld;
	  
	  LicenseInfo client = LicenseInfo.getInstance(this.licenseDir);
	  
	  if(this.props.getProperty("sn") != null && !client.readActivationResponse().isEmpty()) {
		  if(!client.isLicensingServiceReachable()) {
			  CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
			  return ld;
		  }
		  Long time = Instant.now().toEpochMilli();
		  String identifier = getMachineUUID();
		  String email = new CFUuidUtils().getUUIDForSystem();
		  Integer machineLength = client.getScenarioKeyifValidActivation(client.readActivationResponse());
		  // The deactivation ID is the SHA-256 of the timestamp, the system UUID and the stored
		  // scenario key joined as text.
		  String deactivationID = time + email + machineLength;
		  try {
			  deactivationID = HashedValue.getSHA256(deactivationID);
		  } catch (NoSuchAlgorithmException e) {
			  CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
			  return ld;
		  }
		  String requestId = UUID.randomUUID().toString().toUpperCase();
		  InitDeactivationRequestPojo initDeactivate = new InitDeactivationRequestPojo();
		  initDeactivate.setDeactivationId(deactivationID);
		  initDeactivate.setRequestId(requestId);
		  initDeactivate.setIdentifier(identifier);
		  initDeactivate.setIdentifier_2(email);
		  initDeactivate.setTimestamp(time);
		  
		  try {
			  ObjectMapper mapper = new ObjectMapper();
			  mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			  JSONObject requestObj = new JSONObject();
			  requestObj.put("data", new JSONObject(mapper.writeValueAsString(initDeactivate)));
			  String deactivateResponse = new LicensingHttpRequests().executePOSTCall("v2/deactivate/init", requestObj);
			  if(deactivateResponse == null) {
				  CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
				  return ld;
			  }
		  }catch(JSONException e) {
			  CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
			  return ld;
		  }
		  catch(JsonProcessingException e) {
			  CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
			  return ld;
		  }
		  catch(Exception e) {
			  CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
			  return ld;
		  }
		  // delete usage_data.json cfusion.uuid and previous license instance
		  client.cleanUpLicensing();
		  //reset the state
		  resetLicense();
		  removeConfigDirs();
		  // restart instances
		  ld.instanceList = this.restartInstances();
		  // send fin deact
		  String finRequestId = UUID.randomUUID().toString().toUpperCase();
		  FinDeactivationRequestPojo finDeactRequest = new FinDeactivationRequestPojo();
		  finDeactRequest.setRequestId(finRequestId);
		  finDeactRequest.setIdentifier(identifier);
		  finDeactRequest.setIdentifier_2(email);
		  // The fin request points back at the init request's ID.
		  finDeactRequest.setPreviousRequestId(requestId);
		  
		  try {
			  ObjectMapper mapper = new ObjectMapper();
			  mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			  JSONObject requestObj = new JSONObject();
			  requestObj.put("data", new JSONObject(mapper.writeValueAsString(finDeactRequest)));
			  String deactivateResponse = new LicensingHttpRequests().executePOSTCall("v2/deactivate/fin", requestObj);
			  if(deactivateResponse == null) {
				  CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
				  return ld;
			  }
		  }
		  catch(Exception e) {
			  CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
			  return ld;
		  }
		  // deactivate response code 1
		  ld.responseCode = 1;
	  }
	  else {
		  // A completely offline install is reset locally without the licensing service and loses
		  // its offline flag.
		  if(this.completelyOffline == true) {
			  resetLicense();
			  ld.instanceList = this.restartInstances();
			  ld.responseCode = 1;
			  this.completelyOffline = false;
		  }
		  else CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
	  }
	  return ld;
  }
  public NGLLicenseInfo getNGLLicenseInfo() {
	  return CFNGLController.INSTANCE.getNGLLicenseInfo();
  }

  public void setNPDId(String npdId) {
	  this.props.setProperty("npdid", npdId);
  }

  /** The multicast group of the licence scan: -Dcoldfusion.license.scanGroup, by default the product's group. */
  private static String scanGroup() {
	  return System.getProperty("coldfusion.license.scanGroup", "239.0.0.6");
  }

  public boolean getAfterGraceValidation() {
	return afterGraceValidation;
  }
  public void setAfterGraceValidation(boolean afterGraceValidation) {
	this.afterGraceValidation = afterGraceValidation;
  }
  
  /**
   * Deletes each entry in every local instance's bin/.config, then the directory itself; failures
   * are ignored.
   */
  private Boolean removeConfigDirs() {
	  SystemInfo deployType = new SystemInfo();
	  deployType.setCFSystemInfo(this.licenseDir);
	  Set clusters = deployType.getLocalInstancesSet();
	  for(Iterator i = clusters.iterator(); i.hasNext();) {
			Pair<String, String> cluster = (Pair<String, String>)i.next();
			File configDir;
			try {
				configDir = new File(cluster.getValue()+ File.separator + "bin"+ File.separator + ".config");
				if(configDir.exists()) {
					String[] entries = configDir.list();
			        for(String s: entries){
			            File currentFile = new File(configDir.getPath(),s);
			            currentFile.delete();
			        }
			        configDir.delete();
				}
			}catch(Exception e) {	
			}
		}
	  return true;
  }
  
  /**
   * Writes edition 0 into the edition jar, blanks both serials, and ends with setLicenseKey(""),
   * which reruns init() with no key.
   */
  private void resetLicense() {
	  String jarLoc = this.licenseFile.getParent();
	  String rg = this.props.getProperty("rg");
	  String jarName = null;
	  String decryptKey = Encryptor.generate3DesKey(this.encryptionKey);
	  if(rg != null ) {
			try {
				rg = Encryptor.decrypt( this.props.getProperty("rg"),
					decryptKey, "DESede");
				if ( rg != null) {
					jarName = jarLoc + "/" + this.jarPrefix + rg + ".jar";
				}
		  	    
			} catch (Encryptor.InvalidParamsForEncryptionException e) {
			} catch (RuntimeException e) {
		    	
		    }
		} else {
			File[] jars = new File(jarLoc).listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if(name.contains(jarPrefix)) {
						return true;
					}
					return false;
				}
			});
			if(jars != null && jars.length>0) {
				jarName = jars[0].toString();
			}
			else {
				jarName = null;
			}
		}
		if(jarName!=null) {
			LicenseEditionJar.write(0, this.licenseFile, jarName);
		}
		this.serialNumber ="";
  	    this.props.setProperty("sn", "");
        this.props.setProperty("previous_sn", "");
        this.state.set_license(new CFCurntVerDevLicense());
        setPrevLicenseKey("");
        setLicenseKey("");
  }
  /**
   * Runs only when auto-restart is on and the runtime service is up. Local instances other than
   * cfusion restart in parallel, one thread each, waiting up to 60 seconds. Instances reporting
   * false or no result count as failed; their names are returned, or null when none failed.
   */
  private String[] restartInstances() {
	  String[] instanceReset= null;
	  ProcessServer server;
		if(isAutoRestartInstances() && ServiceFactory.isRuntimeServiceInitialized()) {
			server = new ProcessServer();
		    server.setConfigDir(ServiceFactory.getRuntimeService().getRootDir()+File.separator+".."+File.separator+"config");
		    ArrayList<String> instanceList = server.getServers();
		    List<String> instances = new ArrayList<String>();
		    List<String> faileInstances = new ArrayList<String>();
		    List<String> successInstances = new ArrayList<String>();
		    Map<String,Boolean> result = new HashMap<String,Boolean>();
		    for ( String instanceName : instanceList ) {
	            if ( instanceName.equals( "cfusion" ) || server.isServerRemote( instanceName ) ) continue;
	            instances.add(instanceName);
	     	}
		    int nThreads = instances.size();
		    if(nThreads>0) {
		    	ExecutorService exec = Executors.newFixedThreadPool(nThreads);
			    CompletionService<RestartResult> completionService =
			        new ExecutorCompletionService<RestartResult>(exec);
			    
			    for ( String instanceName : instances ) {
			    	completionService.submit( new RestartTask(instanceName, server) );
			    }
			    exec.shutdown();
			    try {
					if(!exec.awaitTermination(60, TimeUnit.SECONDS)) {
						exec.shutdownNow();
					}
				} catch (InterruptedException e) {
					exec.shutdownNow();
				}
			    for ( String instanceName : instances ) {
			    	RestartResult ire = null ;
	                try {
	                	// take() blocks once per submitted task, in completion order, so the
	                	// result map is keyed by the name carried in each result.
	                	ire = completionService.take().get();
	                	if(!ire.restarted) {
	                		result.put(ire.instanceName, false);
	                	}
	                	else {
	                		result.put(ire.instanceName, true);      
	                	}
	                }
	                catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
			    for ( String instanceName : instances ) {
			    	if(result.containsKey(instanceName)) {
			    		if(result.get(instanceName)) {
			    			successInstances.add(instanceName);
			    		}
			    		else {
			    			faileInstances.add(instanceName);
			    		}
			    	}
			    	else faileInstances.add(instanceName);
					
				}
			    if(!faileInstances.isEmpty()) {
			    	CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.instanceRestartFailed", String.join(",", faileInstances)));
			    	instanceReset = new String[faileInstances.size()];
			    	faileInstances.toArray(instanceReset);		    	
			    }
			    if(!successInstances.isEmpty())
			    	CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.instanceRestartSuccessful", String.join(",", successInstances)));
		    }
		}
		return instanceReset;
  }
  /**
   * Restarts one instance and reports whether ProcessServer said it succeeded.
   */
  private final class RestartTask implements Callable {
	    private final String instanceName;
	    private final ProcessServer server;
		RestartTask(String instanceName, ProcessServer server) {
		  this.instanceName = instanceName;
		  this.server = server;
		}
	    @Override
	    public RestartResult call() throws Exception {
		    if(server.restartServer(instanceName)) {
		      return new RestartResult(instanceName, true);
		    }
            return new RestartResult(instanceName,false);
	    }
    }
  private class RestartResult
  {
	String instanceName;
	Boolean restarted;
	public RestartResult(String instanceName, Boolean restarted) {
		this.instanceName = instanceName;
		this.restarted = restarted;
	}
  }
  
  /**
   * True only when the license directory's parent equals the parent of CFService.getPath() plus
   * "cfusion". With a path A/B, the license directory must sit in A/cfusion.
   */
  private boolean inCfusionDir() {
	  boolean incfuser = false;
	  Path cfuser = Paths.get(CFService.getPath()).getParent();;
	  if(null != cfuser) {
		  
		  incfuser = (cfuser.toString() + File.separator + "cfusion").equals(
				  Paths.get(this.licenseDir).getParent().toString());
	  }
	  return incfuser;
  }
  
  /**
   * Returns the edition jar path, found by the same rg-then-scan rules as init(), or null when
   * there is none.
   */
  private String getInstallCodeFile() {
	  String jarName = null ;
		String jarLoc = this.licenseFile.getParent();
		String key = Encryptor.generate3DesKey(this.encryptionKey);
		String rg = this.props.getProperty("rg");
		if(rg != null ) {
			try {
					
				rg = Encryptor.decrypt( this.props.getProperty("rg"),
					key, "DESede");
				if ( rg != null) {
					jarName = jarLoc + "/" + this.jarPrefix + rg + ".jar";
				}
		  	    
			} catch (Encryptor.InvalidParamsForEncryptionException e) {
			} catch (RuntimeException e) {
		    	
		    }
			} else {
				File[] jars = new File(jarLoc).listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if(name.contains(jarPrefix)) {
							return true;
						}
						return false;
					}
				});
				if(jars != null && jars.length>0) {
					jarName = jars[0].toString();
				}
				else {
					jarName = null;
				}
			}
		return jarName;
  }
  
  /**
   * Non-map entries are wrapped in StructBean so both sides can be compared by MachineName,
   * ignoring case.
   */
  static class MachineComparator
  implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      Map machine1 = o1 instanceof Map ? (Map)o1 : new StructBean(o1);
      Map machine2 = o2 instanceof Map ? (Map)o2 : new StructBean(o2);

      return Cast._String(machine1.get("MachineName")).compareToIgnoreCase(Cast._String(machine2.get("MachineName")));
    }
  }

  public static class LicenseInconsistentDateException extends NeoException
  {
    LicenseInconsistentDateException()
    {
    }
  }

  public static class UnableToStoreLicenseException extends NeoException
  {
    UnableToStoreLicenseException(Throwable ex)
    {
      super(ex);
    }
  }

  /**
   * Non-volume licenses look for other servers answering under the MD5 hash of this serial and log
   * a compliance warning when the lookup returns a set. Any Throwable is ignored. The finally
   * block starts the scan listeners once, outside command-line compiles.
   */
  class ComplianceScanThread extends Thread
  {
    ComplianceScanThread()
    {
    }

    public void run()
    {
      try
      {
        if (!LicenseServiceImpl.this.isVolume()) {
          MulticastSender.SnifferResults results = MulticastSender.findServers(scanGroup(), 4000, (byte) 1);

          Set set = results.getMachinesForLicense(SecurityUtils.hash(LicenseServiceImpl.this.serialNumber, "MD5", null, null));

          if (set != null)
            CFLogs.SERVER_LOG.info(RB.getString(this, "LicenseService.message.licenseComplianceWarning"));
        }
      }
      catch (Throwable localThrowable)
      {
      } finally {
        if ((LicenseServiceImpl.this.scanThreads == null) && (!LicenseServiceImpl.this.commandLineCompile))
          LicenseServiceImpl.this.scanThreads = LicenseScanListener.start(scanGroup(), "4000");
      }
    }
  }
}
