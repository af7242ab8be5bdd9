/*
 * Removes an installed license. When the operating config reports FRL online, it first notifies
 * the profile server with an HTTP DELETE, then clears the files under the program data directory.
 * A failed server call stops the uninstall with COPSNotAccessible before any file is touched. File
 * removal never throws; each failed delete is only logged.
 */
package coldfusion.license.ngl.toolkit;

import coldfusion.license.ngl.device.DeviceManagerFactory;
import coldfusion.license.ngl.operationConfig.OperationConfig;
import coldfusion.license.ngl.os.OSManagerFactory;
import coldfusion.license.ngl.profile.impl.FRLProfileManager;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.license.ngl.util.ProxyAwareHttpClient;
import coldfusion.runtime.ApplicationException;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LicenseUninstaller
{
    private static final String COPS_DEACTIVATE_PATH = "/asnp/frl_connected/v1";

    private static final String NPDID = "npdId";

    private static final String DEVICEID = "deviceId";

    private static final String OSUSERID = "osUserId";

    /**
     * Synchronized on the class, so two uninstalls cannot interleave the server call and the
     * deletion.
     */
    public static synchronized void uninstallLicense() throws Exception
    {
        process();
    }

    /**
     * Sends the npdId, this device's ID and the OS user ID as query parameters to the profile
     * server URL from the operating config plus the deactivation path. The response is only
     * logged, and any exception propagates to process.
     */
    private static void informCOPS(String npdID) throws Exception
    {
        NGLLogUtil.logDebug("NGL.inform.cops", npdID);
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put(NPDID, npdID);
        queryParams.put(DEVICEID, DeviceManagerFactory.INSTANCE.getDeviceManager().getDeviceID());
        queryParams.put(OSUSERID, OSManagerFactory.INSTANCE.getOSManager().getOSUserID());

        String copsUrl =
                OperationConfig.INSTANCE.getOperatingConfigPayloadPojo().getProfileServerUrl() + COPS_DEACTIVATE_PATH;
        NGLLogUtil.logDebug("NGL.cops.api", copsUrl);
        String response = ProxyAwareHttpClient.sendHttpDelete(copsUrl, queryParams, createHeaderMap());
        NGLLogUtil.logDebug("NGL.cops.response", response);
    }

    /**
     * Each request gets a new random session ID, plus JSON content-type and accept headers.
     */
    private static Map<String, String> createHeaderMap()
    {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(FRLProfileManager.CONTENT_TYPE, FRLProfileManager.APPLICATION_JSON);
        headers.put(FRLProfileManager.ACCEPT, FRLProfileManager.APPLICATION_JSON);
        headers.put(FRLProfileManager.X_API_KEY, "<API_KEY>");
        headers.put(FRLProfileManager.X_SESSION_ID, UUID.randomUUID().toString());

        return headers;
    }

    /**
     * The server is notified first so that, if the call fails, local files stay in place; the
     * underlying exception is logged, not rethrown. When FRL is not online, files are deleted with
     * no network call.
     */
    private static void process() throws IOException
    {
        if (OperationConfig.INSTANCE.isFRLOnline())
        {
            try
            {
                informCOPS(OperationConfig.INSTANCE.getOperatingConfigPayloadPojo().getNpdId());
            }
            catch (Exception e)
            {
                NGLLogUtil.logError("NGL.uninstall.cops.failed", e);
                throw new FRLProfileManager.COPSNotAccessible();
            }
        }
        deleteContents(OSManagerFactory.INSTANCE.getOSManager().getAdobeColdfusionProgramDataDirectory());
    }

    /**
     * Anything that is not a regular file, such as a missing path or a directory, is skipped
     * silently. A failed delete is only logged, never thrown, so callers go on to the next file.
     * The second debug line is logged whether or not deletion succeeded.
     */
    public static void removeFile(String filePath)
    {

        NGLLogUtil.logDebug("NGL.remove.file", filePath);
        File file = new File(filePath);
        if (!(file.isFile()))
        {
            return;
        }
        if (!file.delete())
        {

            switch (getErrorCause(file))
            {
                case ACCESS_DENIED:
                    NGLLogUtil.logError("NGL.file.not.delete.permission", filePath, null);
                    break;
                case ALREADY_OPEN:
                    NGLLogUtil.logError("NGL.file.not.delete.inuse", filePath, null);
                    break;
                case IO_ERROR:
                    NGLLogUtil.logError("NGL.file.not.delete.io", filePath, null);
                    break;
                default:
                    NGLLogUtil.logError("NGL.file.not.delete.unknown", filePath, null);
            }
        }
        NGLLogUtil.logDebug("NGL.remove.file2", filePath);
    }

    /**
     * Walks depth first, recursing into each subfolder before calling removeFile on it. Since
     * removeFile skips directories, only files are deleted and the folder tree remains. listFiles
     * returns null for a missing or unreadable directory, which ends the walk at that level.
     */
    private static void deleteContents(String dir)
    {
        NGLLogUtil.logDebug("NGL.folder.uninstall", dir);
        File[] files = new File(dir).listFiles();

        if ((files != null))
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    deleteContents(file.getAbsolutePath());

                }
                removeFile(file.getAbsolutePath());
            }
        }

    }

    private static ErrorCause getErrorCause(File file)
    {
        FileChannel channel = null;
        try
        {
            channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE);
            if (!channel.isOpen())
            {
                return ErrorCause.ALREADY_OPEN;
            }
            else
            {
                channel.close();
            }
        }
        catch (IOException e)
        {
            return ErrorCause.IO_ERROR;
        }
        return ErrorCause.ACCESS_DENIED;
    }

    public static enum ErrorCause
    {
        ACCESS_DENIED, ALREADY_OPEN, IO_ERROR
    }

    public static class FileDeletionFailedException extends ApplicationException
    {
        public String file;

        public FileDeletionFailedException(String file)
        {
            this.file = file;
        }
    }

    public static class NPDIDMismatchError extends ApplicationException
    {

    }

    public static class NPDIDNotFound extends ApplicationException
    {

    }
}
