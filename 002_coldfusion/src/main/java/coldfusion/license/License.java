package coldfusion.license;

import java.util.Date;

/**
 * An edition's licence: what it allows and its limits. The editions override what they set; the
 * rest are the defaults below. The install code is the install time, in milliseconds, as stored in
 * license.properties.
 */
public abstract class License {

    abstract boolean isValid();

    abstract int getMajorVersion();

    abstract String getEdition();

    abstract boolean isUpgrade();

    abstract String getOSPlatform();

    abstract String getAppServerPlatform();

    abstract long getVerityLimit();

    abstract boolean allowJSP();

    abstract boolean allowSandboxSecurity();

    abstract int getCPUNumber();

    abstract boolean isSingleIP();

    abstract boolean allowAdvMgmt();

    abstract boolean allowEventService();

    boolean allowCFImport() {
        return true;
    }

    boolean isEducational() {
        return false;
    }

    boolean isVolume() {
        return false;
    }

    boolean allowFastMail() {
        return false;
    }

    boolean allowSourcelessDeploy() {
        return false;
    }

    boolean allowOracleOEM() {
        return true;
    }

    boolean allowSybaseOEM() {
        return true;
    }

    boolean allowInformixOEM() {
        return true;
    }

    boolean allowDB2OEM() {
        return true;
    }

    /** The install code of an install time. */
    static long encodeInstallDate(long installTimeMillis) {
        return installTimeMillis;
    }

    /** The install time an install code holds. */
    static Date decodeInstallDate(long installCode) {
        return new Date(installCode);
    }
}
