package coldfusion.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts. The bundle of a class is LocalStrings.properties in that class's package; the
 * arguments fill the {0}, {1}, ... places of the text.
 */
public final class RB {

    private RB() {
    }

    /** owner is the class whose package holds the bundle, or an object of that class. */
    public static String getString(Object owner, String key, Object... args) {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        String text;
        try {
            text = ResourceBundle.getBundle(c.getPackageName() + ".LocalStrings", java.util.Locale.getDefault(), c.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
