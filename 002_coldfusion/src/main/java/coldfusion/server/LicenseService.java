package coldfusion.server;

import coldfusion.license.ngl.NGLLicenseInfo;

import java.net.InetAddress;
import java.util.Date;
import java.util.Map;

/**
 * The licence service: the key, the edition and the limits it sets.
 */
public interface LicenseService {

    void setLicenseKey(String s);
    String getLicenseKey();
    boolean isEntKey(String s);
    boolean isValidKey(String s);
    boolean isValidOldKey(String s);
    boolean isUpgradeKey(String s);
    Map getRequiredKeyInfo(String s);
    void init() throws Exception;
    boolean isValid();
    int getMajorVersion();
    Date getInstallDate();
    Date getExpirationDate();
    int getEvalDays();
    long getEvalDaysLeft();
    boolean isExpired();
    String getEdition();
    boolean isEnterprise();
    boolean isStandard();
    boolean isDeveloper();
    boolean isUpgrade();
    boolean isEducational();
    boolean isDevNet();
    boolean isVolume();
    Map getProperties();
    String getOSPlatform();
    String getAppServerPlatform();
    String getVendor();
    int getServerType();
    long getVerityLimit();
    boolean allowJSP();
    boolean allowCFImport();
    boolean allowSandboxSecurity();
    int getCPUNumber();
    boolean isSingleIP();
    boolean allowAdvMgmt();
    boolean isValidIP(String s);
    String getAllowedIp();
    boolean allowFastMail();
    boolean allowEventService();
    boolean allowOracleOEM();
    boolean allowSybaseOEM();
    boolean allowInformixOEM();
    boolean allowDB2OEM();
    void registerWithWatchService();
    void setEnableWatch(boolean b);
    void runAsCommandLineCompile(boolean b);
    void removeIp(InetAddress inetAddress);
    boolean getAfterGraceValidation();
    void setAfterGraceValidation(boolean toEnable);
    boolean isCheckUsage();
    void setCheckUsage(boolean checkUsage);
    NGLLicenseInfo getNGLLicenseInfo();
    void setNPDId(String npdId);
}
