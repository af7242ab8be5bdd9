package coldfusion.license.ngl.profile.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The control part of a licence profile: the app it is for and the runtime mode it serves. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ControlProfile {

    private String nglAppId;
    private String nglLibRuntimeMode;

    public String getNglAppId() {
        return nglAppId;
    }

    public void setNglAppId(String nglAppId) {
        this.nglAppId = nglAppId;
    }

    public String getNglLibRuntimeMode() {
        return nglLibRuntimeMode;
    }

    public void setNglLibRuntimeMode(String nglLibRuntimeMode) {
        this.nglLibRuntimeMode = nglLibRuntimeMode;
    }
}
