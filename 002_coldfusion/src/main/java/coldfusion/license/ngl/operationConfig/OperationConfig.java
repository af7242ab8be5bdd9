/*
 * Decides between FRL mode and named-user mode by finding, parsing and signature-checking an
 * operating config file. extractRuntimeDetails builds a glob from an encoded app prefix and the
 * npdId, then scans the operating configs directory. It picks one matching file by sorting on the
 * precedence each payload declares, decodes that payload into the shared payload object, and
 * verifies the file's signature. Each path through it calls setFRL, which sets the operating mode
 * from the stored payload or resets to named user, and then asks the profile manager factory to
 * update. The enum singleton holds this mode and payload as shared state.
 */
package coldfusion.license.ngl.operationConfig;

import coldfusion.license.ngl.COP.COPVerifier;
import coldfusion.license.ngl.COP.COPVerifierConfig;
import coldfusion.license.ngl.environment.EnvironmentDiscoverer;
import coldfusion.license.ngl.fingerprints.OCCertificates;
import coldfusion.license.ngl.os.OSManager;
import coldfusion.license.ngl.os.OSManagerFactory;
import coldfusion.license.ngl.profile.ProfileManagerFactory;
import coldfusion.license.ngl.profile.impl.NGLSignedProfile;
import coldfusion.license.ngl.security.EncoderDecoder;
import coldfusion.license.ngl.security.SPValidityCheckParams;
import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.license.ngl.util.NGLUtil;
import coldfusion.runtime.ApplicationException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.restfb.json.JsonException;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum OperationConfig {

    /**
     * The single enum constant makes this the one shared holder of the FRL flag, the operating
     * mode and the decoded payload.
     */
    INSTANCE;

    public static String OPERATING_CONFIGS_DIRECTORY_NAME = "OperatingConfigs";
    public static String OPERATING_CONFIG_FILE_EXTENSION = ".operatingconfig";
    public static String PAYLOAD = "payload";
    private static String NPD_PRECEDENCE = "npdPrecedence";
    private boolean isFRL = false;
    public OSManager osManager;
    /**
     * Stays UNKNOWN until setFRL or setOperatingMode runs.
     */
    private OperatingMode operatingMode = OperatingMode.UNKNOWN;

    private OperationConfig() {
        // The OS manager is fetched once, when the enum constant is first initialised, and is
        // reused for every directory and certificate lookup.
        osManager = OSManagerFactory.INSTANCE.getOSManager();
    }

    public static OperationConfig getInstance() {
        return INSTANCE;
    }


    /**
     * Filled by processOperatingConfigFile and cleared by setFRL(false), so it is non-null only
     * after a config file has been parsed.
     */
    private OperatingConfigPayloadPOJO operatingConfigPayload = null;

    public OperatingConfigPayloadPOJO getOperatingConfigPayloadPojo() {
        return operatingConfigPayload;
    }

    public void setOperatingConfigPayloadPojo(OperatingConfigPayloadPOJO operatingConfigPojo) {
        this.operatingConfigPayload = operatingConfigPojo;
    }

    public boolean isFRL() {
        return isFRL;
    }

    /**
     * Order matters for callers: with true, the payload must already be stored, because the new
     * mode is read from its deployment mode.
     */
    public void setFRL( boolean isFRL ) {
        NGLLogUtil.logDebug("NGL.set.frlmode", ""+isFRL);
        this.isFRL = isFRL;
        if (isFRL) {
            setOperatingMode(OperatingMode.fromString(getOperatingConfigPayloadPojo().getDeploymentMode()));
        } else {
            setOperatingMode(OperatingMode.NAMED_USER);
            // The payload is dropped after the mode change, so a failed attempt leaves no stale
            // config behind for later readers.
            operatingConfigPayload = null;
        }
        // This runs on every call, true or false, so the profile manager is updated after each
        // license mode change.
        ProfileManagerFactory.INSTANCE.updateManagerBasedOnLicenseModeChange();
    }

    /**
     * Any failure once the directory and npdId are present sets named-user mode and then throws
     * LicenseValidationFailedException. A missing directory or an empty npdId only falls back to
     * named-user mode, without throwing.
     */
    public void extractRuntimeDetails( String appId, String npdId) throws LicenseValidationFailedException {
        if ( ! hasOperatingConfigDirectory() ) {
            setFRL(false);
            NGLLogUtil.logDebug( OPERATING_CONFIGS_DIRECTORY_NAME + " directory does not exist", false );
            return;
        }

        if ( npdId == null || npdId.length() <= 0 ) {
            NGLLogUtil.logDebug( "NGL.npdid.notset" );
            setFRL(false);
            return;
        }

        // With addParenthesis false the encoded prefix is used bare, so the glob matches names
        // that start directly with it.
        String encodedPrefix = encodeOperatingConfigFilenamePrefix(appId, false);
        // Glob pattern: <encodedPrefix>-<npdId>-*<extension>
        StringBuilder operatingConfigFileNamePattern = new StringBuilder(encodedPrefix);
        operatingConfigFileNamePattern.append("-").append(npdId);
        operatingConfigFileNamePattern.append("-*");
        operatingConfigFileNamePattern.append(OPERATING_CONFIG_FILE_EXTENSION);

        StringBuilder operatingConfigFinalFile = new StringBuilder();
        String operatingConfigDirectory = getOperatingConfigDirectory();
        OperatingConfigFileInfo operatingConfigFinalFileInfo;
        try {
            // The StringBuilder passed here is never filled by getBestOperatingConfig; the chosen
            // name comes back in the returned info.
            operatingConfigFinalFileInfo = getBestOperatingConfig(operatingConfigDirectory, operatingConfigFileNamePattern.toString(), operatingConfigFinalFile, appId);
            // An empty name is the sentinel getBestOperatingConfig returns when no file matched or
            // listing failed.
            if ( operatingConfigFinalFileInfo.getFileName().length() <= 0  ) {
                NGLLogUtil.logError("OC folder is there but no matching file " + operatingConfigFileNamePattern.toString(), null , false);
                setFRL(false);
                throw new LicenseValidationFailedException();
            }
            // Parsing comes before verification and before setFRL(true), because setFRL reads the
            // deployment mode from the payload stored here.
            processOperatingConfigFile(operatingConfigFinalFileInfo, appId);
            if( ! verifyOperatingConfig( operatingConfigFinalFileInfo.getFileName() ) ) {
                NGLLogUtil.logError("OC can not be verified", null , false);
                setFRL(false);
                throw new LicenseValidationFailedException();
            }
            setFRL(true);
        } catch (OperatingConfigExistButCorruptException e) {
            NGLLogUtil.logError("Corrupt payload in OC file. Setting FRL mode as false ", e , false);
            setFRL(false);
            throw new LicenseValidationFailedException();
        } catch(Exception e) {
            NGLLogUtil.logError("Some exception happened while processing the operating config file ", e , false);
            setFRL(false);
            throw new LicenseValidationFailedException();
        }
    }

    /**
     * Because npdId is always null here, this overload always ends in named-user mode, and it
     * never throws.
     */
    public void extractRuntimeDetails(String appId) {
        try {
            extractRuntimeDetails(appId, null);
        } catch (LicenseValidationFailedException e) {
            NGLLogUtil.logError ( e );
        }
    }

    /**
     * Returns false when the file cannot be deserialized as a signed profile; otherwise the
     * verifier checks it against the certificates directory and the fingerprints for the current
     * environment.
     */
    private boolean verifyOperatingConfig(String ocFileName) {
        String certPath = osManager.getAdobeCommonFilesCertificatesDirectory();
        EnvironmentDiscoverer.AdobeEnvironment env = EnvironmentDiscoverer.INSTANCE.getEnvironment();
        String[] ocFingerPrints = OCCertificates.getOCFingerprints(env);
        NGLSignedProfile nglSignedProfile = NGLSignedProfile.deserialize( ocFileName, true );

        if (nglSignedProfile == null){
            return false;
        }

        COPVerifierConfig config = new COPVerifierConfig(certPath);
        COPVerifier copVerifier = new COPVerifier(config);
        SPValidityCheckParams validityCheckParams = new SPValidityCheckParams(nglSignedProfile, certPath, ocFingerPrints, true);
        boolean isOcValid = copVerifier.isValidSignedProfile(validityCheckParams);
        return isOcValid;
    }

    /**
     * Example: appId "X" gives the prefix "X{}2018072004", which is then encoded without padding
     * and, if asked, wrapped as "(encoded)".
     */
    public String encodeOperatingConfigFilenamePrefix(String appId,boolean addParenthesis) {
        String filenamePrefix = generateOperatingConfigFilenamePrefix( appId );
        String encodedValue = EncoderDecoder.encodeWithoutPadding(filenamePrefix);
        if (addParenthesis) {
            encodedValue = "(" + encodedValue +")" ;
        }
        return encodedValue;
    }

    /**
     * Failures in the JSON, the decoding or the mapping are wrapped as a corrupt-file exception.
     * That exception carries the encoded payload, which is still empty if reading the payload
     * field itself failed.
     */
    private void processOperatingConfigFile(OperatingConfigFileInfo fileInfo, String appId) throws OperatingConfigExistButCorruptException {
        NGLLogUtil.logDebug( "NGL.oc.found", fileInfo.getFileName() );
        String fileContent = fileInfo.getFileContent();
        String encodedPayload = "";
        try {
            JsonObject jObj = new JsonObject(fileContent);
            encodedPayload = jObj.getString(PAYLOAD);
            String decodedPayload = EncoderDecoder.decode(encodedPayload);
            ObjectMapper objectMapper = new ObjectMapper();
            OperatingConfigPayloadPOJO operatingConfigPayloadPojo = objectMapper.readValue(decodedPayload,OperatingConfigPayloadPOJO.class);
            setOperatingConfigPayloadPojo(operatingConfigPayloadPojo);
        } catch (Exception e) {
            NGLLogUtil.logError ( e );
            throw new OperatingConfigExistButCorruptException(appId, encodedPayload);
        }
        //Now take the environment out of oc file name
        EnvironmentDiscoverer.INSTANCE.parseEnvironmentFromFileName( fileInfo.getFileName() );
    }


    // Prefix is: appId + "{}" delimiter + fixed version tag
    public String generateOperatingConfigFilenamePrefix( String appId ) {
        StringBuilder operatingConfigFileNamePrefix = new StringBuilder();
        operatingConfigFileNamePrefix.append( appId );
        operatingConfigFileNamePrefix.append( "{}" );
        operatingConfigFileNamePrefix.append( "2018072004" );
        return operatingConfigFileNamePrefix.toString();
    }

    /**
     * Result is the program data directory plus the platform separator and "OperatingConfigs".
     */
    String getOperatingConfigDirectory() {
        StringBuilder adobeOCProgramDataPath = new StringBuilder();
        String adobeProgramDataPath = osManager.getAdobeColdfusionProgramDataDirectory();
        adobeOCProgramDataPath.append( adobeProgramDataPath );
        adobeOCProgramDataPath.append( File.separator );
        adobeOCProgramDataPath.append( OPERATING_CONFIGS_DIRECTORY_NAME );
        return adobeOCProgramDataPath.toString();
    }

    /**
     * Any exception from the OS manager or the file checks is logged and treated as no directory.
     */
    public boolean hasOperatingConfigDirectory() {
        try {
            String adobeProgramDataPath = osManager.getAdobeColdfusionProgramDataDirectory();
            File adobeProgramDataDirectory = new File( adobeProgramDataPath );
            if (! adobeProgramDataDirectory.exists()) {
                NGLLogUtil.logDebug( "Adobe program data directory does not exist", false );
                return false;
            }

            File operationConfigsDirectory = new File( adobeProgramDataPath, OPERATING_CONFIGS_DIRECTORY_NAME );
            return operationConfigsDirectory.exists();
        }
        catch(Exception e) {
            NGLLogUtil.logError ( "Error checking for OperatingConfig directory:" , e , false );
            return false;
        }
    }

    /**
     * Reads every file matching the glob and records its precedence. A single corrupt match throws
     * out of the whole scan instead of being skipped.
     */
    private OperatingConfigFileInfo getBestOperatingConfig(String pPath, String pPattern, StringBuilder pFileName, String appId) throws OperatingConfigExistButCorruptException {
        List<OperatingConfigFileInfo> lFileInfoList = new ArrayList<>();

        if (!pPath.isEmpty() && !pPattern.isEmpty()) {
            try {
                Path dirPath = Paths.get(pPath);
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath, pPattern)) {
                    for (Path entry : stream) {
                        String fileName = entry.getFileName().toString();
                        String fileContent = NGLUtil.readFile(entry.toAbsolutePath().toString());
                        int precedence = getOperatingConfigPrecedence(fileContent, appId);
                        lFileInfoList.add(new OperatingConfigFileInfo(fileName, precedence ,fileContent)); // Hold the filename, precedence and content
                    }
                }

                if (!lFileInfoList.isEmpty()) {
                    // The choice rests on OperatingConfigFileInfo's natural ordering; the first
                    // element after sorting is returned.
                    Collections.sort(lFileInfoList);
                    return lFileInfoList.get(0);
                }
            } catch (IOException e) {
                // A listing failure is only logged, and control falls through to the empty
                // sentinel below.
                NGLLogUtil.logError("Error listing files in directory: " + pPath , e, false);
            }
        } else {
            // An empty path or pattern yields the same sentinel as no match: an empty name,
            // precedence -1 and empty content.
            return new OperatingConfigFileInfo("", -1, "");
        }
        return new OperatingConfigFileInfo("", -1, "");
    }

    /**
     * The precedence is the integer npdPrecedence field inside the decoded payload, not a value in
     * the file name. Both JSON errors and any other failure become a corrupt-file exception
     * carrying whatever encoded payload was read.
     */
    private static int getOperatingConfigPrecedence(String fileContent, String appId) throws OperatingConfigExistButCorruptException {
        String encodedPayload = "";
        try {
            JsonObject jObj = new JsonObject(fileContent);
            encodedPayload = jObj.getString( PAYLOAD );
            String decodedPayload = EncoderDecoder.decode(encodedPayload);
            int precedence = new JsonObject(decodedPayload).getInt(NPD_PRECEDENCE);
            return precedence;
        } catch (JsonException e) {
            NGLLogUtil.logError("Error parsing JSON in OC file: ", e , false);
            throw new OperatingConfigExistButCorruptException(appId, encodedPayload);
        } catch (Exception e) {
            NGLLogUtil.logError("An error occurred while processing the OC file: ", e , false);
            throw new OperatingConfigExistButCorruptException(appId, encodedPayload);
        }
    }


    /**
     * Carries the app id and the encoded payload of the unreadable file for whoever catches it.
     */
    public static class OperatingConfigExistButCorruptException extends ApplicationException
    {
        public String appid;
        public String encodedPayload;

        public OperatingConfigExistButCorruptException(String appid, String encodedPayload) {
            this.appid = appid;
            this.encodedPayload = encodedPayload;
        }
    }

    /**
     * Has no fields; extractRuntimeDetails throws it after resetting to named-user mode.
     */
    public static class LicenseValidationFailedException extends ApplicationException
    {
    }

    public boolean isFRLOnline() {
        // True only in the FRL_CONNECTED mode; any other mode, including UNKNOWN, gives false.
        return operatingMode.equals(OperatingMode.FRL_CONNECTED);
    }

    public OperatingMode getOperatingMode() {
        return operatingMode;
    }

    /**
     * Sets the mode directly, without touching the FRL flag, the payload or the profile manager as
     * setFRL does.
     */
    public void setOperatingMode(OperatingMode operatingMode) {
        this.operatingMode = operatingMode;
    }

}
