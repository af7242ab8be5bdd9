package coldfusion.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts. A key is looked up in the LocalStrings.properties of the class's package, then
 * of each package above it; the arguments fill the {0}, {1}, ... places of the text, and a call
 * without arguments leaves the places out. A key found nowhere is returned as it is.
 */
public final class RB {

    private RB() {
    }

    /** owner is the class whose package holds the bundle, or an object of that class. */
    public static String getString(Object owner, String key, Object... args) {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (String pkg = c.getPackageName(); !pkg.isEmpty(); pkg = pkg.contains(".") ? pkg.substring(0, pkg.lastIndexOf('.')) : "") {
            try {
                String text = ResourceBundle.getBundle(pkg + ".LocalStrings", java.util.Locale.getDefault(), c.getClassLoader()).getString(key);
                return args.length == 0 ? text.replaceAll(" ?\\{\\d+\\}", "") : MessageFormat.format(text, args);
            } catch (MissingResourceException e) {
                // not in this package's bundle
            }
        }
        return key;
    }
}
