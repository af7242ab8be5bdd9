/*
 * Holds process-wide serverless flags. The lambda flag is read once at class load, inside a
 * privileged block, from the "coldfusion.lambdaenabled" system property. The license flag stays
 * false until its setter is called. Also maps a local web-root path into the fixed task directory.
 */
package coldfusion.serverless;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class ServerlessUtil {

    private static boolean lambdaEnv = false;
    private static boolean validLicense = false;
    static {
        lambdaEnv = (Boolean) AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                return Boolean.getBoolean("coldfusion.lambdaenabled");
            }
        });
    }
    public static boolean isLambdaEnv() {
        return lambdaEnv;
    }

    public static String getLambdaWebRootPath(String path) {
        //linux paths convert to right path
        path = path.replace('\\', '/');
        // For example, "C:\cf\wwwroot\a.cfm" becomes "C:/cf/wwwroot/a.cfm" and then
        // "/var/task/cfusion/wwwroot/a.cfm". A path with no "wwwroot", or one that ends with it,
        // leaves one part and returns null.
        String[] relPathParts = path.split("wwwroot");
        if (relPathParts.length > 1) {
            String relPath = relPathParts[1];
            return "/var/task/cfusion/wwwroot"+relPath;
        }
        return null;
    }

    public static boolean isValidLicense() {
        return validLicense;
    }

    public static void setIsValidLicense(boolean value) {
        validLicense = value;
    }
}
