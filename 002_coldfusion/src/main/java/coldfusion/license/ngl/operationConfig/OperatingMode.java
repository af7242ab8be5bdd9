package coldfusion.license.ngl.operationConfig;

/**
 * How the licence is served; the value is the runtime mode string a profile's control profile and
 * an operating config's deploymentMode carry.
 */
public enum OperatingMode {
    NAMED_USER("NAMED_USER_ONLINE"),
    FRL_CONNECTED("FRL_CONNECTED"),
    FRL_ISOLATED("FRL_ISOLATED"),
    FRL_OFFLINE("FRL_OFFLINE"),
    UNKNOWN("UNKNOWN");

    private final String value;

    OperatingMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The mode whose value or name is mode, in any case; UNKNOWN for anything else. */
    public static OperatingMode fromString(String mode) {
        for (OperatingMode m : values()) {
            if (m.value.equalsIgnoreCase(mode) || m.name().equalsIgnoreCase(mode)) {
                return m;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
