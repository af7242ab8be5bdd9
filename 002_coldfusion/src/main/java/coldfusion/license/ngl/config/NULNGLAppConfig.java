/*
 * NGL app and library constants, with both version fields set once at class load from the major
 * ColdFusion version, plus a locale lookup.
 */
package coldfusion.license.ngl.config;

import coldfusion.Version;

import java.util.Locale;

public enum     NULNGLAppConfig {

    INSTANCE;

    public final static String NGL_APP_ID = "ColdFusion1";
    public final static String NGL_APP_VERSION = getVersion();
    public final static String NGL_LIB_RUNTIME_MODE = "NAMED_USER_ONLINE";
    public final static String NGL_LIB_VERSION = "1.0.0.1";

    public final static String APP_NAME_FOR_LOCALE = "ColdFusion";
    public final static String APP_VERSION_FOR_LOCALE = getVersion();

    private final static String DEFAULT_LOCALE = "en_US";
    private final static String JAPANESE_LOCALE = "ja_JP";
    private static String CURRENT_LOCALE = DEFAULT_LOCALE;

    private static String getVersion() {
        return Version.getMajor();
    }

    /**
     * Sets the shared CURRENT_LOCALE to ja_JP when the JVM default language is Japanese; nothing
     * resets it, so later calls keep returning ja_JP even after the default changes.
     */
    public static String getCurrentLocale () {
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("ja")) {
            CURRENT_LOCALE = JAPANESE_LOCALE;
        }
        return CURRENT_LOCALE;
    }
}
