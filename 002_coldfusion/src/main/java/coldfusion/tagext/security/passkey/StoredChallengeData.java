package coldfusion.tagext.security.passkey;

import coldfusion.runtime.Struct;

/** A challenge as stored: the options it was issued with, the registration options, and when. */
public class StoredChallengeData {

    public final Struct options;
    public final PasskeyRegistrationOptions originalRegistrationOptions;
    public final long createdMillis;

    public StoredChallengeData(Struct options, PasskeyRegistrationOptions originalRegistrationOptions, long createdMillis) {
        this.options = options;
        this.originalRegistrationOptions = originalRegistrationOptions;
        this.createdMillis = createdMillis;
    }
}
