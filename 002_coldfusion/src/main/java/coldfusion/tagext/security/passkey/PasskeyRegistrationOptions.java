/*
 * Holds the settings of one passkey registration: the user, the relying party, the timeout and the
 * authenticator preferences. The only way to get an instance is builder(). Each builder setter
 * writes a field of one shared object and returns the builder for chaining, and build hands out
 * that same object. Fields never set stay null, 0 or false. Builder calls made after build still
 * change the options already returned.
 */
package coldfusion.tagext.security.passkey;

/** What a passkey registration asks the authenticator for; made with {@link #builder()}. */
public final class PasskeyRegistrationOptions {

    private String username;
    private String displayName;
    private String userId;
    private String rpName;
    private String rpId;
    private long timeout;
    private String userVerification;
    private String authenticatorAttachment;
    private boolean requireResidentKey;
    private String attestation;

    /**
     * Private, so instances come only from Builder.
     */
    private PasskeyRegistrationOptions() {
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserId() {
        return userId;
    }

    public String getRpName() {
        return rpName;
    }

    public String getRpId() {
        return rpId;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getUserVerification() {
        return userVerification;
    }

    public String getAuthenticatorAttachment() {
        return authenticatorAttachment;
    }

    public boolean isRequireResidentKey() {
        return requireResidentKey;
    }

    public String getAttestation() {
        return attestation;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Created along with the builder; every setter writes straight into it, with no checks or
         * copies.
         */
        private final PasskeyRegistrationOptions options = new PasskeyRegistrationOptions();

        public Builder username(String value) {
            options.username = value;
            return this;
        }

        public Builder displayName(String value) {
            options.displayName = value;
            return this;
        }

        public Builder userId(String value) {
            options.userId = value;
            return this;
        }

        public Builder rpName(String value) {
            options.rpName = value;
            return this;
        }

        public Builder rpId(String value) {
            options.rpId = value;
            return this;
        }

        public Builder timeout(long value) {
            options.timeout = value;
            return this;
        }

        public Builder userVerification(String value) {
            options.userVerification = value;
            return this;
        }

        public Builder authenticatorAttachment(String value) {
            options.authenticatorAttachment = value;
            return this;
        }

        public Builder requireResidentKey(boolean value) {
            options.requireResidentKey = value;
            return this;
        }

        public Builder attestation(String value) {
            options.attestation = value;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy: calling build twice gives the same
         * object both times.
         */
        public PasskeyRegistrationOptions build() {
            return options;
        }
    }
}
