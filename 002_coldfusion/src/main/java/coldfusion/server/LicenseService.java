/*
 * Declares what the server asks of its licence: the key and edition, the features and drivers that
 * edition allows, CPU and IP limits, grace and usage checks. The instance used is the one
 * CFService registers with ServiceFactory.
 */
package coldfusion.server;

import coldfusion.license.ngl.NGLLicenseInfo;

import java.net.InetAddress;

/**
 * The licence service: the key, the edition and the limits it sets.
 */
public interface LicenseService {

    void setLicenseKey(String key);
    String getLicenseKey();
    String getEdition();
    boolean isDeveloper();
    int getServerType();
    long getVerityLimit();
    boolean allowJSP();
    boolean allowCFImport();
    boolean allowSandboxSecurity();
    int getCPUNumber();
    boolean isSingleIP();
    boolean allowAdvMgmt();
    boolean isValidIP(String host);
    String getAllowedIp();
    boolean allowFastMail();
    boolean allowOracleOEM();
    boolean allowInformixOEM();
    boolean allowDB2OEM();
    void removeIp(InetAddress inetAddress);
    void setAfterGraceValidation(boolean toEnable);
    boolean isCheckUsage();
    NGLLicenseInfo getNGLLicenseInfo();
    void setNPDId(String npdId);
}
