package coldfusion.tagext.security.passkey;

/** Where passkey challenges and flow states are kept: in this server's memory. */
public enum ChallengeStoreType {
    MEMORY("memory");

    private final String value;

    ChallengeStoreType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The store of that value in any case; memory for any other. */
    public static ChallengeStoreType fromString(String value) {
        for (ChallengeStoreType t : values()) {
            if (t.value.equalsIgnoreCase(value)) {
                return t;
            }
        }
        return MEMORY;
    }
}
