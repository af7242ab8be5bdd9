package coldfusion.runtime;

/** The serial number an OEM build carries in place of license.properties. */
public interface OEMLicense {

    String get();
}
