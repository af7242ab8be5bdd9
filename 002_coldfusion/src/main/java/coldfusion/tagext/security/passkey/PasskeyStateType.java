package coldfusion.tagext.security.passkey;

/**
 * The steps of a passkey flow: INITIATED, then REGISTRATION_PENDING or AUTHENTICATION_PENDING,
 * then the matching COMPLETE; no other move is allowed.
 */
public enum PasskeyStateType {
    INITIATED, REGISTRATION_PENDING, REGISTRATION_COMPLETE, AUTHENTICATION_PENDING, AUTHENTICATION_COMPLETE;

    /** The name written for the state in JSON; fromString reads it back. */
    public String getValue() {
        return name();
    }

    public boolean canTransitionTo(PasskeyStateType next) {
        return switch (this) {
            case INITIATED -> next == REGISTRATION_PENDING || next == AUTHENTICATION_PENDING;
            case REGISTRATION_PENDING -> next == REGISTRATION_COMPLETE;
            case AUTHENTICATION_PENDING -> next == AUTHENTICATION_COMPLETE;
            default -> false;
        };
    }

    /** The step of that name in any case, or null. */
    public static PasskeyStateType fromString(String name) {
        for (PasskeyStateType t : values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }
}
