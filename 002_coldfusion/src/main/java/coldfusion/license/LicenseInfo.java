/*
 * Builds the requests this server instance sends to the licensing service, sends them, and manages
 * the files the responses leave on disk. A single shared instance comes from getInstance. The
 * library path fixed at its creation decides the config folder that holds cfLicense.json and its
 * certs, the version lookup and the usage timer's directory. Activation and validation collect
 * device, profile, host and cloud data into a request object, serialize it with Jackson under a
 * data key and post it to v3/installs/<install id>; deactivation sends a DELETE carrying a hashed
 * id. Saved responses are read back, their signature is checked against a certs folder, and their
 * scenario key or usage config is used. The activation, validation, reachability and reading
 * methods log failures and return -1, 0, false or an empty string instead of throwing.
 */
package coldfusion.license;

import coldfusion.Version;
import coldfusion.bootstrap.AppServerUtils;
import coldfusion.license.UsageAnalytics.OnlineUsageLoggerTimer;
import coldfusion.license.UsageAnalytics.utils.CFUuidUtils;
import coldfusion.license.UsageAnalytics.utils.CloudUtils;
import coldfusion.license.UsageAnalytics.utils.HashedValue;
import coldfusion.license.UsageAnalytics.utils.LicensingHttpRequests;
import coldfusion.license.ngl.CFNGLController;
import coldfusion.license.ngl.device.DeviceManagerFactory;
import coldfusion.license.ngl.operationConfig.OperationConfig;
import coldfusion.license.ngl.os.OSManagerFactory;
import coldfusion.license.ngl.profile.ProfileManagerFactory;
import coldfusion.license.pojo.LambdaLicenseActivateResponsePojo;
import coldfusion.license.pojo.LicenseActivateRequestPojo;
import coldfusion.license.pojo.UsageConfigModel;
import coldfusion.license.pojo.LicenseActivateResponsePojo;
import coldfusion.license.security.LicenseSecurity;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.restfb.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This class includes methods to create activation post request and deactivate
 * request data
 */
public class LicenseInfo {

    /**
     * Relative .config under the working directory by default; the constructor replaces it with
     * <parent of cfLib>/bin/.config when a library path is given. activate,
     * readActivationResponse, getScenarioKeyifValidActivation and cleanUpLicensing all work inside
     * this folder.
     */
    private Path licFolder = Paths.get(".config");
    private SystemInfo systemInfo;
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile LicenseInfo instance;
    private String primaryUuid;
    private String secondaryUuid;
    /**
     * Replaced by a new CFUuidUtils on every createLicenseActivatePojo call, where it is used only
     * to reach its CloudUtils.
     */
    private CFUuidUtils cfUuidUtils;
    /**
     * Library path given at construction. Its parent is the server instance directory, used for
     * the config folder, the version lookup, the child-instance test and the usage timer. It is
     * null when the no-argument getInstance created the instance.
     */
    private String cfLib;
    /**
     * Package-visible and replaceable through setLicensingHttpRequests; every GET, POST and DELETE
     * to the service goes through whatever object is held here.
     */
    LicensingHttpRequests licensingHttpRequests = new LicensingHttpRequests();

    public String getLicFolder() {
        return licFolder.toString();
    }

    private LicenseInfo() {
        this(null);
    }

    /**
     * Example: cfLib /opt/srv/cfusion/lib has parent /opt/srv/cfusion, so licFolder becomes
     * /opt/srv/cfusion/bin/.config.
     */
    private LicenseInfo(String cfLib) {
        this.cfLib = cfLib;
        if (cfLib != null) {
            Path cfusionPath = Paths.get(cfLib).getParent();
            Path bin = Paths.get(String.valueOf(cfusionPath), "bin", ".config");
            licFolder = bin;
        }
        systemInfo = new SystemInfo();

    }

    /**
     * Only the first caller that finds instance null builds it, under the class lock. Every later
     * call, through either overload, returns that same object.
     */
    public static LicenseInfo getInstance() {
        if (instance == null) {
            synchronized (LicenseInfo.class) {
                if (instance == null) {
                    instance = new LicenseInfo();
                }
            }
        }
        return instance;
    }

    /**
     * The cfLib argument matters only on the very first call. Once an instance exists from either
     * overload it is returned unchanged, so the config folder does not move after that first call.
     */
    public static LicenseInfo getInstance(String cfLib) {
        if (instance == null) {
            synchronized (LicenseInfo.class) {
                if (instance == null) {
                    instance = new LicenseInfo(cfLib);
                }
            }
        }
        return instance;
    }

    /**
     * This function creates activation POJO needed for activation and
     * validation POST requests
     *
     * @param lid
     * @param newInstall
     * @param edition
     * @param appServer
     * @return LicenseActivateRequestPojo
     */
    protected LicenseActivateRequestPojo createLicenseActivatePojo(String lid, boolean newInstall, String edition, String appServer) {

        // System info is refreshed for cfLib first, so the core count, deployment type and
        // child-instance set read below describe the current state of the machine.
        systemInfo.setCFSystemInfo(cfLib);
        String cfusionPath = null;
        // cfusionPath stays null without a library path; it feeds the version lookup and the
        // child-instance test further down.
        if (cfLib != null) {
            cfusionPath = Paths.get(cfLib).getParent().toString();
        }

        LicenseActivateRequestPojo licenseActivateRequestPojo = new LicenseActivateRequestPojo();
        licenseActivateRequestPojo.setLicense_id(lid);
        licenseActivateRequestPojo.setCf_version(Version.getVersionString(cfusionPath));
        // A fresh upper-cased random UUID on each call, so no two requests built here share a
        // request id.
        licenseActivateRequestPojo.setRequest_id(UUID.randomUUID().toString().toUpperCase());
        licenseActivateRequestPojo.setDevice_id(DeviceManagerFactory.INSTANCE.getDeviceManager().getDeviceID());
        // The install id is the secondary device id; updateClausForActivation posts to
        // v3/installs/<this id>.
        licenseActivateRequestPojo.setInstall_id(DeviceManagerFactory.INSTANCE.getDeviceManager().getSecondaryDeviceID());
        licenseActivateRequestPojo.setOwner_id(ProfileManagerFactory.INSTANCE.getProfileManager().getASNP().getPayloadObject().getOwnerId());
        LicenseActivateRequestPojo.Instance_info instanceInfo = new LicenseActivateRequestPojo.Instance_info();
        instanceInfo.setNum_cores(systemInfo.getNumCores());
        instanceInfo.setDeployment_type(systemInfo.getDeploymentType());
        instanceInfo.setMulti_instance_manager(SystemInfo.getIsMultiInstanceManager());
        instanceInfo.setIs_docker(SystemInfo.isIsDocker());
        licenseActivateRequestPojo.setInstance_info(instanceInfo);
        licenseActivateRequestPojo.setRequest_time(Instant.now().toEpochMilli());
        // A few lines down, the appServer argument overwrites this detected name, so the caller's
        // value is the one sent.
        instanceInfo.setAppServer(AppServerUtils.getAppServerTypeName());
        instanceInfo.setLicenseType(OperationConfig.getInstance().getOperatingMode().getValue());
        instanceInfo.setContainerPlatform(SystemInfo.detectContainerPlatform());
        instanceInfo.setProductTier(edition);
        instanceInfo.setAppServer(appServer);
        instanceInfo.setNumOfChildInstances(systemInfo.getLocalInstancesSet().size());
        instanceInfo.setHostname(CFNGLController.INSTANCE.getNGLLicenseInfo().getHostname());
        instanceInfo.setOsname(OSManagerFactory.INSTANCE.getOSManager().getOSName());
        instanceInfo.setOsversion(OSManagerFactory.INSTANCE.getOSManager().getOSVersion());
        // Marked as a child instance unless the instance directory's last path element is exactly
        // cfusion. For example, .../cfusion gives false and .../instance2 gives true.
        instanceInfo.setChildInstance("cfusion".equals(Paths.get(cfusionPath).getFileName().toString()) ? false : true);
        instanceInfo.setServerProfile(String.valueOf(systemInfo.getDeploymentType()));
        instanceInfo.setFeature_sets(ProfileManagerFactory.INSTANCE.getProfileManager().getASNP().getPayloadObject().getFeatureSets());
        // newInstall only chooses the event, ACTIVATE for a new install and VALIDATE otherwise;
        // the rest of the payload is the same.
        if (!newInstall) {
            licenseActivateRequestPojo.setEvent("VALIDATE");
        } else {
            licenseActivateRequestPojo.setEvent("ACTIVATE");
        }
        cfUuidUtils = new CFUuidUtils();
        CloudUtils cloudUtils = cfUuidUtils.getCloudUtils();
        // The cloud flag and cloud type come from CloudUtils; off cloud the description is the
        // literal NA.
        if (cloudUtils.isCloud()) {
            instanceInfo.setIs_cloud(true);
            instanceInfo.setCloud_desc(cloudUtils.GetCloudType());
        } else {
            instanceInfo.setIs_cloud(false);
            instanceInfo.setCloud_desc("NA");
        }
        return licenseActivateRequestPojo;
    }

    /**
     * This function posts the activation request data with an invalidated
     * start time
     */
    public long updateClausForActivationNUL(boolean newInstall, String edition, String appServer) {
        return updateClausForActivation(newInstall, true, edition, appServer);
    }

    public long updateClausForActivation(boolean newInstall, String edition, String appServer) {
        return updateClausForActivation(newInstall, false, edition, appServer);
    }

    /**
     * Returns the time the service reports in data.time, parsed as a long, or -1 when the post
     * returns null or when building, sending or parsing throws.
     */
    public long updateClausForActivation(boolean newInstall, boolean inValidateStartTime, String edition, String appServer) {
        // The license id comes from the profile's ASNP payload. This line sits outside the try, so
        // an exception here reaches the caller instead of becoming -1.
        String licenseID = ProfileManagerFactory.INSTANCE.getProfileManager().getASNP().getPayloadObject().getLicenseId();
        ObjectMapper mapper = new ObjectMapper();
        // Field visibility ANY lets Jackson serialize the request's fields directly, so the field
        // names, not getter names, become the JSON keys.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        JSONObject jsonObjectData = new JSONObject();
        long time = inValidateStartTime ? -1L : System.currentTimeMillis();
        try {
            LicenseActivateRequestPojo licenseActivateRequestPojo = createLicenseActivatePojo(licenseID, newInstall, edition, appServer);
            // The request is wrapped under a data key, as {"data": {...request fields...}}.
            jsonObjectData.put("data", new JSONObject(mapper.writeValueAsString(licenseActivateRequestPojo)));
            String activateRequest = licensingHttpRequests.executePOSTCall("v3/installs/" + licenseActivateRequestPojo.getInstall_id(), jsonObjectData, true);

            if (activateRequest == null) {
                return -1L;
            }

            // Reads the shape {"data": {"time": "123"}}, and "123" becomes 123L. A missing key or
            // a non-numeric value throws and ends in the catch with -1.
            JsonObject jobj = new JsonObject(activateRequest);
            String timeStr = jobj.getJsonObject("data").getString("time");
            time = Long.valueOf(timeStr);
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.licensingServerUnreachable", e));
            time = -1L;
        }

        return time;
    }

    /**
     * This function builds the deactivation request and sends it to the
     * Licensing Service
     */
    public void updateClausForDeactivation() {
        LicenseInfo licenseInfo = new LicenseInfo(this.cfLib);
        // One timestamp serves as both the request_time parameter and part of the hashed id, so
        // the two always agree.
        Long deactivationTime = Instant.now().toEpochMilli();
        String installId = DeviceManagerFactory.INSTANCE.getDeviceManager().getSecondaryDeviceID();

        // Without an ASNP profile there is no owner or license id, so nothing is sent.
        if (null == (ProfileManagerFactory.INSTANCE.getProfileManager().getASNP())) {
            CFLogs.LICENSINGDATA_LOG.debug("ASNP is null");
            return;
        }

        String ownerId = ProfileManagerFactory.INSTANCE.getProfileManager().getASNP().getPayloadObject().getOwnerId();
        String licenseID = ProfileManagerFactory.INSTANCE.getProfileManager().getASNP().getPayloadObject().getLicenseId();

        // The deactivation id is the SHA-256 of time, install id, license id and owner id joined
        // as text. For example, time 42, install A, license L and owner O hash the string 42ALO.
        String genDAId = deactivationTime + installId + licenseID + ownerId;
        String hashedID = "";
        try {
            // If the hash algorithm is unavailable, the method logs and returns without sending
            // anything.
            hashedID = HashedValue.getSHA256(genDAId);
        } catch (NoSuchAlgorithmException e) {
            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
            return;
        }
        String requestId = UUID.randomUUID().toString().toUpperCase();

        StringBuilder query = new StringBuilder();
        query.append("deactivation_id=").append(hashedID).append("&request_id=").append(requestId).append("&request_time=").append(deactivationTime);

        String initDeactivateResponse;
        try {

            // The ids and time travel as query parameters on a DELETE to v3/installs/<install id>.
            // A non-null reply ends the method quietly; a null reply or an exception is only
            // logged at debug level and never reaches the caller.
            initDeactivateResponse = licensingHttpRequests.executeDELETECall("v3/installs/" + installId + "?" + query);
            if (initDeactivateResponse != null) {
                return;
            } else {
                CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"));
            }

        } catch (Exception ex) {
            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.deactivateRequestError"), ex);
        }
    }

    /**
     * Check if Licensing service is reachable
     *
     * @return Boolean true/false
     */
    public Boolean isLicensingServiceReachable() {
        CFLogs.LICENSINGDATA_LOG.info(RB.getString(this, "LicenseDataLog.message.healthCheck"));
        String pingResponse;
        try {
            // Reachable only when the GET to ping answers pong, with case ignored. Any other
            // reply, or any exception during the call, yields false.
            pingResponse = licensingHttpRequests.executeGETCall("ping", null);

            if (pingResponse.equalsIgnoreCase("pong")) {
                return true;
            } else if (pingResponse == null) {
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.licensingServerUnreachable"));
            }

        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.licensingServerUnreachable"));
        }
        return false;
    }

    /**
     * Get Usage analytics data from Licensing Service for displaying it in
     * admin section.
     *
     * @param startTime & endTime
     *
     * @return result HashMap
     */
    public HashMap<String, Object> getAdminUsageDataFromServer(String identifier2, Long startTime, Long endTime) {
        // The result is {error: 1} when the ping fails, the service's JSON parsed into a map, or
        // an empty map when the reply is null or anything inside the try throws.
        HashMap<String, Object> result = new HashMap<String, Object>();
        Map<String, String> map = new HashMap<>();
        try {
            map.put("request_id", UUID.randomUUID().toString().toUpperCase());
            // A null startTime or endTime throws here inside the try, so the empty result is
            // returned.
            map.put("startTime", startTime.toString());
            map.put("endTime", endTime.toString());
            Boolean isOnline = isLicensingServiceReachable();
            if (isOnline == false) {
                result.put("error", 1);
                return result;
            }

            // Usage is fetched per owner: a GET to v3/owners/<owner id>/installs with request_id,
            // startTime and endTime as parameters.
            String usageRequest = licensingHttpRequests.executeGETCall("v3/owners/" + ProfileManagerFactory.INSTANCE.getProfileManager().getASNP().getPayloadObject().getOwnerId() + "/installs", map);
            if (usageRequest != null) {
                // Parsing into a raw HashMap makes Gson turn nested objects into maps and every
                // JSON number into a Double, so callers read counts as doubles.
                result = new Gson().fromJson(usageRequest, HashMap.class);
            }

        } catch (Exception e) {
        }
        return result;
    }

    public LicensingHttpRequests getLicensingHttpRequests() {
        return licensingHttpRequests;
    }

    public void setLicensingHttpRequests(LicensingHttpRequests licensingHttpRequests) {
        this.licensingHttpRequests = licensingHttpRequests;
    }

    /**
     * Returns the text of cfLicense.json from the config folder, decoded with the platform default
     * charset, or an empty string when the file is missing or cannot be read.
     */
    public String readActivationResponse() {
        String activationResponse = "";

        File licFile = new File(licFolder + File.separator + "cfLicense.json");
        if (!licFile.exists()) {
            return activationResponse;
        }

        try {
            activationResponse = new String(Files.readAllBytes(Paths.get(licFolder + File.separator + "cfLicense.json")));
            return activationResponse;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Deletes each direct entry of the config folder, then the folder itself, and stops the usage
     * timer if it is running. It returns true whatever the deletes report.
     */
    public boolean cleanUpLicensing() {
        File directory = new File(licFolder.toUri());
        if (directory.exists()) {
            String[] entries = directory.list();
            for (String s : entries) {
                File currentFile = new File(directory.getPath(), s);
                currentFile.delete();
            }
            directory.delete();
        }
        if (OnlineUsageLoggerTimer.isRunning()) {
            OnlineUsageLoggerTimer.getInstance().stop();
        }
        return true;
    }

    /**
     * Reads a saved activation response from licFilePath. It returns the scenario key only when
     * the file exists, the signature over its data section validates against the certs folder
     * beside that file, and the mode is LAMBDA; every other outcome returns 0.
     */
    public Integer getScenarioKeyifValidLambdaActivation(String licFilePath) {
        Integer scenarioKey = 0;
        File licFile = new File(licFilePath);
        if (!licFile.exists()) {
            return 0;
        }

        try {
            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.readCachedLicense"));
            String activateResponse = new String(Files.readAllBytes(Paths.get(licFilePath)));
            try {
                ObjectMapper mapper = new ObjectMapper();
                LambdaLicenseActivateResponsePojo lambdaLicenseActivateResponsePojo = mapper.readValue(activateResponse, LambdaLicenseActivateResponsePojo.class);
                LambdaLicenseActivateResponsePojo.LambdaLicenseActivateResponsePojoData lambdaLicenseActivateResponsePojoData = lambdaLicenseActivateResponsePojo.getLambdaLicenseActivateResponsePojoData();
                // The signature is checked over the data section as Jackson re-serializes it, not
                // over the file's original bytes.
                String dataJson = mapper.writeValueAsString(lambdaLicenseActivateResponsePojoData);
                // Validating signature of the activation response data
                if (!LicenseSecurity.isValidSignature(dataJson, lambdaLicenseActivateResponsePojo.getSignatures(), Paths.get(licFilePath).getParent() + File.separator + "certs" + File.separator)) {
                    // Signature is not valid
                    CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.activateSignatureValidationError"));
                    return 0;
                }

                // Only a LAMBDA mode response is accepted
                String mode = lambdaLicenseActivateResponsePojoData.getMode();
                // The comparison ignores case, so lambda also passes. A missing mode throws, and
                // the inner catch returns 0.
                if (!mode.equalsIgnoreCase("LAMBDA")) {
                    CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseService.message.decode.invalid-license"));
                    return 0;
                }

                CFLogs.LICENSINGDATA_LOG.debug(RB.getString(this, "LicenseDataLog.message.readScenarioKeyFromActivationResponse", lambdaLicenseActivateResponsePojoData.getScenarioKey()));
                // The scenario key arrives as text: "3" yields 3, while a non-numeric value throws
                // and returns 0.
                scenarioKey = Integer.parseInt(lambdaLicenseActivateResponsePojoData.getScenarioKey());
                return scenarioKey;

            } catch (Exception e) {
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.errorReadScenarioKeyFromActivationResponse", e));
                return 0;
            }
        } catch (Exception e) {
            return scenarioKey;
        }
    }

    /** The activation request of a serial number (and the serial it upgrades) for this machine. */
    LicenseActivateRequestPojo createLicenseActivateRequest(String key, String previousKey) {
        // Carries only the license, request, device and install ids, the time and the ACTIVATE
        // event, without the instance information that createLicenseActivatePojo adds.
        LicenseActivateRequestPojo request = new LicenseActivateRequestPojo();
        request.setLicense_id(key);
        request.setRequest_id(UUID.randomUUID().toString().toUpperCase());
        request.setDevice_id(DeviceManagerFactory.INSTANCE.getDeviceManager().getDeviceID());
        request.setInstall_id(DeviceManagerFactory.INSTANCE.getDeviceManager().getSecondaryDeviceID());
        request.setRequest_time(Instant.now().toEpochMilli());
        request.setEvent("ACTIVATE");
        return request;
    }

    /**
     * Activates the serial number online; the server's response is kept as cfLicense.json. Returns
     * the response's scenario key, or 0 when the server refuses or cannot be reached.
     */
    public Integer activate(String key, String previousKey) {
        try {
            LicenseActivateRequestPojo request = createLicenseActivateRequest(key, previousKey);
            ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            JSONObject data = new JSONObject().put("data", new JSONObject(mapper.writeValueAsString(request)));
            // A null reply means the service refused or was unreachable, and nothing is written.
            String response = licensingHttpRequests.executePOSTCall("v3/installs/" + request.getInstall_id(), data);
            if (response == null) {
                return 0;
            }
            // The folder is created if needed and the raw reply is written before the signature
            // check, so cfLicense.json holds the reply even when the key returned is 0.
            Files.createDirectories(licFolder);
            Files.write(licFolder.resolve("cfLicense.json"), response.getBytes());
            return getScenarioKeyifValidActivation(response);
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.licensingServerUnreachable", e));
            return 0;
        }
    }

    /** The scenario key of an activation response whose signature is valid, else 0. */
    public Integer getScenarioKeyifValidActivation(String activateResponse) {
        // Unlike the lambda variant, which looks for certs beside a given file, this checks the
        // signature against certs under the config folder. Parse errors, a bad signature and a
        // non-numeric key all give 0.
        try {
            ObjectMapper mapper = new ObjectMapper();
            LicenseActivateResponsePojo response = mapper.readValue(activateResponse, LicenseActivateResponsePojo.class);
            String dataJson = mapper.writeValueAsString(response.getLicenseActivateResponsePojoData());
            if (!LicenseSecurity.isValidSignature(dataJson, response.getSignatures(), licFolder + File.separator + "certs" + File.separator)) {
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.activateSignatureValidationError"));
                return 0;
            }
            return Integer.parseInt(response.getLicenseActivateResponsePojoData().getScenarioKey());
        } catch (Exception e) {
            CFLogs.LICENSINGDATA_LOG.error(RB.getString(this, "LicenseDataLog.message.errorReadScenarioKeyFromActivationResponse", e));
            return 0;
        }
    }

    /** Starts sending usage as the activation response configures it. */
    public void startUsageSending(String activateResponse) throws IOException {
        // Throws IOException when the response cannot be parsed; a response without a config
        // section starts nothing.
        UsageConfigModel config = new ObjectMapper().readValue(activateResponse, LicenseActivateResponsePojo.class)
                .getLicenseActivateResponsePojoData().getConfig();
        if (config != null) {
            // The timer receives the require-usage flag, the logging frequency in hours, the
            // instance directory (the parent of cfLib) and whether CloudUtils detects a cloud.
            OnlineUsageLoggerTimer.setTimer(config.getRequireUsage(), config.getLogFrequencyInHrs(),
                    String.valueOf(Paths.get(cfLib).getParent()), new CloudUtils().isCloud());
        }
    }
}
