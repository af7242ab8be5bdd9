/*
 * Builds the JSON body of a license activation request. It holds license, device, install, request
 * and owner ids, the product version, the request time, an event, and an Instance_info object that
 * describes the host. Null fields are left out of the output, and unknown keys are skipped on
 * input. Callers fill it with setters. The only logic is in Instance_info.setFeature_sets, which
 * stores a raw JSON string and derives skuName, marketSegment and buyingProgram from it. Those
 * three values are kept out of the JSON, so only Java code sees them.
 */
package coldfusion.license.pojo;

import coldfusion.license.LicenseDeploymentType;
import coldfusion.log.CFLogs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.restfb.json.JsonObject;

/**
 * NON_NULL drops null properties of this class, such as an unset request_time or instance_info; it
 * is declared here only, not on Instance_info.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class LicenseActivateRequestPojo {
    /**
     * The accessors repeat these snake_case field names, so the JSON keys match them, for example
     * license_id and request_time.
     */
    protected String mode;
    protected String license_id;
    protected String device_id;
    protected String install_id;
    protected String request_id;
    protected String cf_version;
    protected Long request_time;
    protected String owner_id;
    protected String event;
    protected Instance_info instance_info;

    public String getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public String getEvent() {
        return event;
    }

    /** How the activation is made: OFFLINE for a request file. */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Instance_info getInstance_info() {
        return instance_info;
    }

    public void setInstance_info(Instance_info instance_info) {
        this.instance_info = instance_info;
    }

    public String getRequest_id() {
        return request_id;
    }

    public void setRequest_id(String requestId) {
        this.request_id = requestId;
    }

    public String getLicense_id() {
        return license_id;
    }

    public void setLicense_id(String lid) {
        this.license_id = lid;
    }

    public String getInstall_id() {
        return install_id;
    }

    public void setDevice_id(String did) {
        this.device_id = did;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setInstall_id(String iid) {
        this.install_id = iid;
    }

    public String getCf_version() {
        return cf_version;
    }

    public void setCf_version(String cf_version) {
        this.cf_version = cf_version;
    }

    public Long getRequest_time() {
        return request_time;
    }

    public void setRequest_time(Long request_time) {
        this.request_time = request_time;
    }

    /**
     * Static nested class, so Jackson can create and bind it without an enclosing request. The
     * boolean getters isIs_docker and isIs_cloud yield the keys is_docker and is_cloud.
     */
    public static class Instance_info {
        protected boolean is_docker;
        protected LicenseDeploymentType.DeploymentType deployment_type;
        protected boolean is_cloud;
        protected String cloud_desc;
        /**
         * Boxed, so it can be null, unlike numOfChildInstances, which reads 0 when unset.
         */
        protected Integer num_cores;
        protected boolean multi_instance_manager;
        protected String licenseType;
        protected int numOfChildInstances;
        protected String appServer;
        protected String osname;
        protected String osversion;
        protected boolean isChildInstance;
        private String feature_sets;
        /**
         * Jackson ignores this property and its accessors on both read and write. setFeature_sets
         * fills it, along with buyingProgram and skuName, from the feature_sets string.
         */
        @JsonIgnore
        private String marketSegment;
        @JsonIgnore
        private String buyingProgram;
        @JsonIgnore
        private String skuName;
        private String serverProfile;
        protected String productTier;
        protected String containerPlatform;
        private String hostname;

        public String getServerProfile() {
            return this.serverProfile;
        }

        public void setServerProfile(String serverProfile) {
            this.serverProfile = serverProfile;
        }

        public String getMarketSegment() {
            return marketSegment;
        }

        public void setMarketSegment(String marketSegment) {
            this.marketSegment = marketSegment;
        }

        public String getBuyingProgram() {
            return buyingProgram;
        }

        public void setBuyingProgram(String buyingProgram) {
            this.buyingProgram = buyingProgram;
        }

        public String getSkuName() {
            return skuName;
        }

        public void setSkuName(String sKUName) {
            this.skuName = sKUName;
        }

        /**
         * Without this name Jackson would derive "childInstance" from isChildInstance() and
         * setChildInstance(). The explicit name keeps the key isChildInstance on both read and
         * write.
         */
        @JsonProperty("isChildInstance")
        public boolean isChildInstance() {
            return isChildInstance;
        }

        @JsonProperty("isChildInstance")
        public void setChildInstance(boolean isChildInstance) {
            this.isChildInstance = isChildInstance;
        }

        public String getOsname() {
            return osname;
        }

        public void setOsname(String osname) {
            this.osname = osname;
        }

        public String getOsversion() {
            return osversion;
        }

        public void setOsversion(String osversion) {
            this.osversion = osversion;
        }


        public String getProductTier() {
            return productTier;
        }

        public void setProductTier(String productTier) {
            this.productTier = productTier;
        }

        public String getContainerPlatform() {
            return containerPlatform;
        }

        public void setContainerPlatform(String containerPlatform) {
            this.containerPlatform = containerPlatform;
        }

        public boolean isIs_docker() {
            return is_docker;
        }

        public void setIs_docker(boolean is_docker) {
            this.is_docker = is_docker;
        }

        public LicenseDeploymentType.DeploymentType getDeployment_type() {
            return deployment_type;
        }

        public void setDeployment_type(LicenseDeploymentType.DeploymentType deployment_type) {
            this.deployment_type = deployment_type;
        }

        public String getLicenseType() {
            return licenseType;
        }

        public void setLicenseType(String licenseType) {
            this.licenseType = licenseType;
        }

        public boolean isIs_cloud() {
            return is_cloud;
        }

        public void setIs_cloud(boolean is_cloud) {
            this.is_cloud = is_cloud;
        }

        public String getCloud_desc() {
            return cloud_desc;
        }

        public void setCloud_desc(String cloud_desc) {
            this.cloud_desc = cloud_desc;
        }

        public Integer getNum_cores() {
            return num_cores;
        }

        public void setNum_cores(Integer num_cores) {
            this.num_cores = num_cores;
        }

        public boolean isMulti_instance_manager() {
            return multi_instance_manager;
        }

        public void setMulti_instance_manager(boolean multi_instance_manager) {
            this.multi_instance_manager = multi_instance_manager;
        }

        public String getAppServer() {
            return appServer;
        }

        public void setAppServer(String appServer) {
            this.appServer = appServer;
        }

        public int getNumOfChildInstances() {
            return numOfChildInstances;
        }

        public void setNumOfChildInstances(int numOfChildInstances) {
            this.numOfChildInstances = numOfChildInstances;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public String getHostname() {
            return this.hostname;
        }

        public String getFeature_sets() {
            return this.feature_sets;
        }

        public void setFeature_sets(String feature_sets) {
            // Stores the raw string first, so it is kept even if parsing fails.
            this.feature_sets = feature_sets;
            // Parses the string as an object that holds a nested "feature_sets" object, then takes
            // the first key it yields and splits it on underscores. The key x_y_z gives skuName x,
            // marketSegment y and buyingProgram z. The key x alone gives skuName x and nulls for
            // the other two. Parts after the third are dropped.
            try {
                JsonObject jsonObject = new JsonObject(feature_sets);
                JsonObject jObj = jsonObject.getJsonObject("feature_sets");
                // When the nested object is missing or has no keys, the three derived fields keep
                // whatever values they had.
                if (jObj != null && jObj.keys().hasNext()) {
                    String key = jObj.keys().next();
                    String[] split = key.split("_");
                    this.skuName = split.length > 0 ? split[0] : null;
                    this.marketSegment = split.length > 1 ? split[1] : null;
                    this.buyingProgram = split.length > 2 ? split[2] : null;
                }
            } catch (Exception e) {
                // A failure is logged with its message and not rethrown to the caller; the derived
                // fields keep their earlier values.
                CFLogs.LICENSINGDATA_LOG.error("Error parsing feature sets: "+e.getMessage());
            }
        }
    }
}
