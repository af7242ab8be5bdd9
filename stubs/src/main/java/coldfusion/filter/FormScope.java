package coldfusion.filter;

/**
 * Stand-in for the request engine's form scope, which this project does not rebuild; it keeps no
 * form fields, so there is nothing to process again once the application's settings are known.
 */
public final class FormScope {

    private FormScope() {
    }

    public static void reProcessFormScope() {
    }
}
