/*
 * Mutable holder for an NGL app ID, null until set.
 */
package coldfusion.license.ngl.config;

public class NGLAppConfig {

    private String nglAppId;

    public String getNglAppId() {
        return nglAppId;
    }

    public void setNglAppId(String nglAppId) {
        this.nglAppId = nglAppId;
    }
}
