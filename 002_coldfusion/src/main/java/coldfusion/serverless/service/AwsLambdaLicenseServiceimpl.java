/*
 * Implements the license service for the serverless runtime with fixed answers instead of key
 * handling. Key setters and lifecycle hooks do nothing, and most queries return constants. The
 * edition reads as enterprise while isValid reports false. The only calls out are in start, which
 * registers one identifier with each database driver family, and in getNGLLicenseInfo, which
 * delegates to the shared CFNGLController instance.
 */
package coldfusion.serverless.service;

import coldfusion.license.ngl.CFNGLController;
import coldfusion.license.ngl.NGLLicenseInfo;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.sql.CFDataSource;

import java.net.InetAddress;
import java.util.Date;
import java.util.Map;

import macromedia.jdbc.MacromediaDriver;

public class AwsLambdaLicenseServiceimpl extends ServiceBase implements LicenseService {

    /**
     * Both platform strings stay "standalone"; getAppServerPlatform and getVendor return them, and
     * nothing in this class reassigns them.
     */
    private String _appserver = "standalone";
    private String _vendor = "standalone";

    /**
     * Returned unchanged by getServerType; no method here changes it.
     */
    private int _servertype = 1;

//===========================common properties Impls================================

    public void start() throws ServiceException {
        // Driver identifiers are registered here at startup; stop and restart do nothing, so they
        // leave them in place.
        setODBCEntPasswords();

    }

    public void stop() throws ServiceException {
		/*Nothing much to do need not implement*/
    }

    public void restart() throws ServiceException {
		
		/*Nothing much to do need not implement*/
    }

    /**
     * Reports 0 whatever lifecycle methods have run.
     */
    public int getStatus() {
        return 0;
    }

    /**
     * Metadata, named properties and the resource bundle are all null here, so callers of these
     * getters must handle null.
     */
    public ServiceMetaData getMetaData() {
        return null;
    }

    public Object getProperty(String s) {
        return null;
    }

    public void setProperty(String s, Object o) {
		
		/*Nothing much to do need not implement*/
    }

    public Map getResourceBundle() {
        return null;
    }

    public void addServiceListener(ServiceListener serviceListener) {
		
		/*Nothing much to do need not implement*/
    }

//=================================================================================


//===========================common LicenseService Impls================================

	
	/*
		Nothing much to do here, Lambda version LS does not have to deal with Keys.
		Need not implement anything here
    */
    public void setLicenseKey(String s) {

    }

    /**
     * No key is ever stored, so this is null and each key check below answers false for any input.
     */
    public String getLicenseKey() {
        return null;
    }

    public boolean isEntKey(String s) {
        return false;
    }

    public boolean isValidKey(String s) {
        return false;
    }

    public boolean isValidOldKey(String s) {
        return false;
    }

    public boolean isUpgradeKey(String s) {
        return false;
    }

    public Map getRequiredKeyInfo(String s) {
        return null;
    }

    public void init() throws Exception {

    }

    /**
     * Answers false even though isEnterprise answers true; validity and edition flags are answered
     * independently.
     */
    public boolean isValid() {
        return false;
    }


    public int getMajorVersion() {
        return 0;
    }

    /**
     * Dates are null and the eval counters are zero, while isExpired answers false, so no expiry
     * is ever reported.
     */
    public Date getInstallDate() {
        return null;
    }

    public Date getExpirationDate() {
        return null;
    }

    public int getEvalDays() {
        return 0;
    }

    public long getEvalDaysLeft() {
        return 0;
    }

    public boolean isExpired() {
        return false;
    }

    /**
     * The edition name is null even though isEnterprise is true, so callers that read the name get
     * no text.
     */
    public String getEdition() {
        return null;
    }

    public boolean isEnterprise() {
        return true;
    }

    public boolean isStandard() {
        return false;
    }

    public boolean isDeveloper() {
        return false;
    }

    public boolean isUpgrade() {
        return false;
    }

    public boolean isEducational() {
        return false;
    }

    public boolean isDevNet() {
        return false;
    }

    public boolean isVolume() {
        return false;
    }

    public Map getProperties() {
        return null;
    }

    public String getOSPlatform() {
        return null;
    }

    public String getAppServerPlatform() {
        return _appserver;
    }

    public String getVendor() {
        return _vendor;
    }

    public int getServerType() {
        return _servertype;
    }

    /**
     * A fixed limit of 125000 is returned whatever the edition flags say.
     */
    public long getVerityLimit() {
        return 125000;
    }

    /**
     * JSP is refused, while CFImport and sandbox security are allowed.
     */
    public boolean allowJSP() {
        return false;
    }

    public boolean allowCFImport() {
        return true;
    }

    public boolean allowSandboxSecurity() {
        return true;
    }

    public int getCPUNumber() {
        return 0;
    }

    /**
     * Reports a single IP, yet isValidIP accepts any string and getAllowedIp gives null, so IP
     * checks always pass.
     */
    public boolean isSingleIP() {
        return true;
    }

    public boolean allowAdvMgmt() {
        return false;
    }

    public boolean isValidIP(String s) {
        return true;
    }

    public String getAllowedIp() {
        return null;
    }

    public boolean allowFastMail() {
        return false;
    }

    public boolean allowEventService() {
        return false;
    }

    /**
     * Each OEM database flag answers false; these flags are separate from the identifiers start
     * registers with the driver.
     */
    public boolean allowOracleOEM() {
        return false;
    }

    public boolean allowSybaseOEM() {
        return false;
    }

    public boolean allowInformixOEM() {
        return false;
    }

    public boolean allowDB2OEM() {
        return false;
    }

    public void registerWithWatchService() {
		
		/*Nothing much to do need not implement*/
    }

    public void setEnableWatch(boolean b) {
		
		/*Nothing much to do need not implement*/
    }

    public void runAsCommandLineCompile(boolean b) {
		
		/*Nothing much to do need not implement*/
    }

    public void removeIp(InetAddress inetAddress) {
		
		/*Nothing much to do need not implement*/
    }

    /**
     * The setters for grace validation and usage checking ignore their argument, so a later get
     * still returns false.
     */
    public boolean getAfterGraceValidation() {
        return false;
    }

    public void setAfterGraceValidation(boolean toEnable) {
		
		/*Nothing much to do need not implement*/
    }

    public boolean isCheckUsage() {
        return false;
    }

    public void setCheckUsage(boolean checkUsage) {
		
		/*Nothing much to do need not implement*/
    }

    /**
     * The license info comes from the shared controller singleton, not from this service.
     */
    public NGLLicenseInfo getNGLLicenseInfo() {
        return CFNGLController.INSTANCE.getNGLLicenseInfo();
    }

    public void setNPDId(String npdId) {
		/*Nothing much to do need not implement*/
    }

    /**
     * Passes one identical identifier to seven vendor setters on the driver class and to
     * CFDataSource. It runs once per start call.
     */
    private void setODBCEntPasswords() {
        MacromediaDriver.setSybaseID("OEM_ID_PLACEHOLDER");
        MacromediaDriver.setOracleID("OEM_ID_PLACEHOLDER");
        MacromediaDriver.setInformixID("OEM_ID_PLACEHOLDER");
        MacromediaDriver.setDB2ID("OEM_ID_PLACEHOLDER");
        MacromediaDriver.setSQLServerID("OEM_ID_PLACEHOLDER");
        MacromediaDriver.setSequeLinkID("OEM_ID_PLACEHOLDER");
        CFDataSource.setOEMID("OEM_ID_PLACEHOLDER");
        MacromediaDriver.setMySQLID("OEM_ID_PLACEHOLDER");

    }

}
