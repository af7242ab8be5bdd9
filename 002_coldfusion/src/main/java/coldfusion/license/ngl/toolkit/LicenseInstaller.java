/*
 * Installs a JSON license file by checking its path, parsing it with Jackson, and writing each
 * Base64-encoded entry of its operatingConfigs, asnps and certificates arrays as a file in a
 * matching subfolder of the OS manager's program data directory. Each entry's name, extension and
 * content fields give the file name and its bytes. The npdId value is passed to the license
 * service when one exists and is returned. Writes must pass a ".." path check, create missing
 * parent folders and run privileged under a security manager. Failures surface as the nested
 * ApplicationException subclasses.
 */
package coldfusion.license.ngl.toolkit;

import coldfusion.license.ngl.os.OSManagerFactory;
import coldfusion.license.ngl.security.EncoderDecoder;
import coldfusion.license.ngl.util.ChallengeKeyWorker;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LicenseInstaller {

    /**
     * Key names read from the license root and from each array entry; the root must hold npdId,
     * npdSpecVersion, deploymentMode and an operatingConfigs array.
     */
    public static final String NPID_NODE_NAME = "npdId";

    public static final String NGL_APP_ID = "nglAppId";

    public static final String PAYLOAD = "payload";

    public static final String NPDSPEC_VERSION_NODE_NAME = "npdSpecVersion";

    public static final String DEPLOYMENT_MODE_NODE_NAME = "deploymentMode";

    public static final String OPERATING_CONFIGS_NODE_NAME = "operatingConfigs";

    public static final String ASNPS_NODE_NAME = "asnps";

    public static final String CERTIFICATES_NODE_NAME = "certificates";

    public static final String NAME_NODE_NAME = "name";

    public static final String EXTENSION_NODE_NAME = "extension";

    public static final String CONTENT_NODE_NAME = "content";

    /**
     * Subfolder names under the program data directory, one per entry array, passed as the folder
     * argument to process.
     */
    public static final String OPERATING_CONFIGS_DIRECTORY = "OperatingConfigs";

    public static final String ASNPS_DIRECTORY = "Asnps";

    public static final String CERTIFICATES_DIRECTORY = "Certificates";

    public static final String FILE_SEPARATOR = java.io.File.separator;

    public static final String DOT = ".";

    /**
     * Substrings that make an output path invalid; a path containing any of them is rejected, so
     * "a..b" is refused as well as "../x".
     */
    private static Set<String> disallowedFilePaths;

    static {
        disallowedFilePaths = new HashSet<>();
        disallowedFilePaths.add("..");
    }

    /**
     * Static synchronized, so installs and challenge-code requests share the class lock and run
     * one at a time. Arrays are written in the order operatingConfigs, asnps, certificates, and a
     * failure part way leaves earlier files on disk. If asnps or certificates is absent, get
     * returns null and process fails on it, which the broad catch reports as
     * UnknownExceptionLicenseFile.
     */
    public static synchronized String installLicense(String licenseFile) {
        validateFile(licenseFile);
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(new File(licenseFile));
            JsonNode npdIdNode = rootNode.get(NPID_NODE_NAME);
            JsonNode npdSpecVersionNode = rootNode.get(NPDSPEC_VERSION_NODE_NAME);
            JsonNode deploymentModeNode = rootNode.get(DEPLOYMENT_MODE_NODE_NAME);
            JsonNode operatingConfigsNode = rootNode.get(OPERATING_CONFIGS_NODE_NAME);
            JsonNode asnpsNode = rootNode.get(ASNPS_NODE_NAME);
            JsonNode certificatesNode = rootNode.get(CERTIFICATES_NODE_NAME);
            // Only these fields are required; npdSpecVersion and deploymentMode are checked for
            // presence, but their values are not used here.
            if ((npdIdNode == null) || (npdSpecVersionNode == null) || (deploymentModeNode == null) || (operatingConfigsNode == null)
                    || !operatingConfigsNode.isArray()) {
                throw new CorruptedLicenseFile(licenseFile);
            }
            process(operatingConfigsNode, OPERATING_CONFIGS_DIRECTORY);
            process(asnpsNode, ASNPS_DIRECTORY);
            process(certificatesNode, CERTIFICATES_DIRECTORY);
            String npdIDValue = npdIdNode.asText();
            // The npdId is set on the license service only when one is registered, but it is
            // returned either way.
            if (ServiceFactory.getLicenseService() != null) {
                ServiceFactory.getLicenseService().setNPDId(npdIDValue);
            }
            return npdIDValue;
        } catch (JsonParseException e) {
            NGLLogUtil.logError("NGL.licensefile.corrupt", licenseFile, e);
            throw new CorruptedLicenseFile(licenseFile);
        } catch (CorruptedLicenseFile e) {
            throw e;
        } catch (WrongAppInstallation e) {
            NGLLogUtil.logError("NGL.licensefile.corrupt", licenseFile, e);
            throw e;
        } catch (FileNotFoundException e) {
            NGLLogUtil.logError("NGL.licensefile.corrupt", licenseFile, e);
            // File will not be found due to lack of permissions.
            if ((e.getMessage() != null) && e.getMessage().contains("Access is denied")) {
                throw new AccessDeniedException(licenseFile);
            } else {
                throw new UnknownExceptionLicenseFile(licenseFile);
            }
        } catch (Exception e) {
            NGLLogUtil.logError("NGL.licensefile.corrupt", licenseFile, e);
            throw new UnknownExceptionLicenseFile(licenseFile);
        }
    }

    /**
     * Delegates with the flag set to true, holding the same class lock as installLicense.
     */
    public static synchronized String generateChallengeCode() {
        return ChallengeKeyWorker.getActivationCode(true);
    }

    /**
     * Checks run in order: null or blank, missing, not a regular file, then extension. The
     * extension test ignores case on the absolute path, so "LICENSE.JSON" passes and
     * "license.json.bak" fails. The trimmed value stays local to this method.
     */
    public static void validateFile(String licenseFile) {
        if ((licenseFile == null) || (licenseFile.trim().length() == 0)) {
            throw new InvalidLicenseFile();
        }
        licenseFile = licenseFile.trim();
        File license = new File(licenseFile);
        if (!license.exists()) {
            throw new LicenseFileNotFound(licenseFile);
        }
        if (!license.isFile()) {
            throw new LicenseFilePathNotFile(licenseFile);
        }
        if (!license.getAbsolutePath().toLowerCase().endsWith(".json")) {
            throw new InvalidLicenseFileFormatException(licenseFile);
        }
    }

    /**
     * Missing name, extension or content fields read as empty text through path(), so an entry
     * lacking name and extension gets the file name ".". Example: name "cfg" and extension "json"
     * in OperatingConfigs give <data dir>/OperatingConfigs/cfg.json, holding the Base64-decoded
     * content.
     */
    private static void process(JsonNode node, String folder) throws Exception {
        Iterator<JsonNode> configIterator = node.elements();
        while (configIterator.hasNext()) {
            JsonNode configNode = configIterator.next();
            String fileName = configNode.path(NAME_NODE_NAME).asText();
            String fileExtension = configNode.path(EXTENSION_NODE_NAME).asText();
            String encodedContent = configNode.path(CONTENT_NODE_NAME).asText();
            byte[] base64Decoded = EncoderDecoder.decodeToBytes(encodedContent);
            String fileFullName = fileName + DOT + fileExtension;
            String adobeProgramDirectory = constructAdobeProgramDirectory(fileFullName, folder);
            writeToFile(adobeProgramDirectory, base64Decoded);
        }
    }

    private static void checkWrongAppInstallation(String folder, String base64DecodedContent) {
        if (folder.equals(OPERATING_CONFIGS_DIRECTORY)) {
            String payload = new JsonObject(base64DecodedContent).getString(PAYLOAD);
            String base64DecodedPayload = EncoderDecoder.decode(payload);
            String nglAppId = new JsonObject(base64DecodedPayload).getString(NGL_APP_ID);
            if (!nglAppId.equalsIgnoreCase("ColdFusion1")) {
                throw new WrongAppInstallation(nglAppId);
            }
        }
    }

    /**
     * Without a security manager the write runs directly. With one it runs inside doPrivileged,
     * and a PrivilegedActionException is logged and unwrapped so callers see the write's own
     * exception.
     */
    private static void writeToFile(final String outputPath, final byte[] content) throws Exception {
        if (System.getSecurityManager() == null) {
            writeToFileWithPrivileges(outputPath, content);
        } else {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {

                    @Override
                    public Object run() throws Exception {
                        writeToFileWithPrivileges(outputPath, content);
                        return null;
                    }
                });
            } catch (PrivilegedActionException ex) {
                NGLLogUtil.logError("NGL.no.privilege", outputPath, ex);
                throw ex.getException();
            }
        }
    }

    /**
     * Checks the path, creates the parent folders, then writes the bytes, replacing any existing
     * file. The inner catch turns any failure of the path check into a fresh
     * InvalidFilePathException. An IOException in this block goes to handleWriteFileException,
     * which may throw a more specific type; if it returns, the original is rethrown.
     */
    private static void writeToFileWithPrivileges(final String outputPath, final byte[] content) throws IOException {
        try {
            try {
                File outputFile = new File(outputPath);
                String filePath = outputFile.getPath();
                Iterator disallowedFilePathsIterator = disallowedFilePaths.iterator();
                while (disallowedFilePathsIterator.hasNext()) {
                    if (filePath.contains((String) disallowedFilePathsIterator.next())) {
                        throw new InvalidFilePathException();
                    }
                }
            } catch (Exception invalidFile) {
                throw new InvalidFilePathException();
            }
            createDirectoryStructure(outputPath);

            File outputFile = new File(outputPath);
            Files.write(Paths.get(outputPath), content);
            NGLLogUtil.logDebug("NGL.content.write", outputPath);

        } catch (IOException e) {
            handleWriteFileException(outputPath, e);
            throw e;
        }
    }

    private static void createDirectoryStructure(String outputPath) throws IOException {

        File outputFile = new File(outputPath);

        // Create directory if it doesn't exist
        File parentDir = outputFile.getParentFile();

        // Only a missing parent is created; if mkdirs fails, the failure is logged and raised as
        // DirectoryCreationFailedException.
        if ((parentDir != null) && !parentDir.exists()) {

            if (!parentDir.mkdirs()) {
                NGLLogUtil.logError("NGL.directory.not.create", parentDir.getAbsolutePath(), null);
                throw new DirectoryCreationFailedException(parentDir.getAbsolutePath());
            }

        }

    }

    /**
     * Maps the lowercased message by substring, and the first match wins, so order matters.
     * "Permission denied" hits the permission branch; "Access is denied" lacks "access denied" but
     * contains "denied", so it becomes FileSecurityException. A null message throws nothing here,
     * and the caller rethrows the original.
     */
    private static void handleWriteFileException(String outputPath, IOException e) throws IOException {
        String message = e.getMessage() == null ? null : e.getMessage().toLowerCase();
        if (null != message) {
            if (message.contains("permission") || message.contains("access denied")) {
                NGLLogUtil.logError("NGL.file.not.write.permission", outputPath, e);
                throw new FilePermissionException(outputPath);
            } else if (message.contains("being used") || message.contains("in use")) {
                NGLLogUtil.logError("NGL.file.not.write.inuse", outputPath, e);
                throw new FileInUseException(outputPath);
            } else if (message.contains("security") || message.contains("denied")) {
                NGLLogUtil.logError("NGL.file.not.write.security", outputPath, e);
                throw new FileSecurityException(outputPath);
            } else {
                NGLLogUtil.logError("NGL.file.not.write.unknown", outputPath, e);
                throw e;
            }
        }
    }

    /**
     * Builds <data dir><sep><folder><sep><name>, creating the folder level if it is absent.
     * Example: folder "Certificates" and name "ca.pem" give <data dir>/Certificates/ca.pem. A
     * failed mkdirs raises DirectoryCreationFailedException carrying the folder path with its
     * trailing separator.
     */
    public static String constructAdobeProgramDirectory(String configFileFullName, String folder) {
        StringBuilder adobeProgramDirectory=new StringBuilder(OSManagerFactory.INSTANCE.getOSManager().getAdobeColdfusionProgramDataDirectory());
        adobeProgramDirectory.append(File.separator).append(folder).append(FILE_SEPARATOR);
        File directory = new File(adobeProgramDirectory.toString());
        if (!directory.exists()) {
            if (directory.mkdirs()){
                NGLLogUtil.logDebug("NGL.dir.created", directory.getAbsolutePath());
            } else {
                throw new DirectoryCreationFailedException(adobeProgramDirectory.toString());
            }
        }
        return adobeProgramDirectory.append(configFileFullName).toString();
    }

    /**
     * These exception types carry the offending path in a public field so the caller can report
     * it.
     */
    public static class LicenseFileNotFound extends ApplicationException {
        public String file;

        public LicenseFileNotFound(String file) {
            this.file = file;
        }
    }

    public static class InvalidLicenseFileFormatException extends ApplicationException {
        public String file;

        public InvalidLicenseFileFormatException(String file) {
            this.file = file;
        }
    }

    public static class LicenseFilePathNotFile extends ApplicationException {
        public String file;

        public LicenseFilePathNotFile(String file) {
            this.file = file;
        }
    }

    public static class InvalidLicenseFile extends ApplicationException {

    }

    public static class CorruptedLicenseFile extends ApplicationException {
        public String file;

        public CorruptedLicenseFile(String file) {
            this.file = file;
        }
    }

    public static class AccessDeniedException extends ApplicationException {
        public String file;

        public AccessDeniedException(String file) {
            this.file = file;
        }

    }

    public static class UnknownExceptionLicenseFile extends ApplicationException {
        public String file;

        public UnknownExceptionLicenseFile(String file) {
            this.file = file;
        }
    }

    public static class DirectoryCreationFailedException extends ApplicationException {
        public String dir;
        public DirectoryCreationFailedException (String dir){
            this.dir=dir;
        }
    }

    public static class FilePermissionException extends ApplicationException {
        public String file;

        public FilePermissionException(String file) {
            this.file = file;
        }
    }

    public static class FileInUseException extends ApplicationException {
        public String file;

        public FileInUseException(String file) {
            this.file = file;
        }
    }

    public static class FileSecurityException extends ApplicationException {
        public String file;

        public FileSecurityException(String file) {
            this.file = file;
        }
    }

    public static class WrongAppInstallation extends ApplicationException {
        public String id;

        public WrongAppInstallation(String id) {
            this.id = id;
        }
    }

    public static class InvalidFilePathException extends ApplicationException {
        public InvalidFilePathException() {

        }
    }

}
