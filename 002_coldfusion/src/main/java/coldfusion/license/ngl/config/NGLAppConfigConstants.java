/*
 * Fixed NGL app ID and toolkit client ID strings.
 */
package coldfusion.license.ngl.config;

public class NGLAppConfigConstants {

    public static final String NGL_APP_ID = "ColdFusion1";

    public static final String TOOLKIT_CLIENT_ID = "YOUR_TOOLKIT_CLIENT_ID";
}
