package coldfusion.tagext.security.passkey;

import coldfusion.runtime.Struct;

/**
 * Provider interface for WebAuthn/Passkey operations.
 */
public interface PasskeyService {

    /**
     * Generate registration options for credential creation.
     * 
     * @param options Registration configuration
     * @return Struct containing PublicKeyCredentialCreationOptions (WebAuthn JSON format)
     */
    Struct generateRegistrationOptions(PasskeyRegistrationOptions options);
    
    /**
     * Verify a registration response.
     *
     * @param response The full response struct i.e. PublicKeyCredential (WebAuthn JSON format)
     * @return Struct containing the verification results
     */
    public Struct verifyRegistrationResponse(Struct response);
    
    public Struct verifyAttestationObject(String attestationObject, String clientDataJSON, String expectedOrigin);

    /**
     * Verify attestation object with optional User Verification enforcement.
     *
     * @param attestationObject Base64 URL encoded CBOR attestation object
     * @param clientDataJSON Base64 URL encoded client data JSON
     * @param expectedOrigin Expected WebAuthn origin (for example, "https://example.com")
     * @param requireUserVerification true to fail when UV flag is not set
     * @return Struct containing attestation verification results
     */
    public Struct verifyAttestationObject(String attestationObject, String clientDataJSON, String expectedOrigin,
            boolean requireUserVerification);
    
    /**
     * Generate authentication options for credential assertion.
     *
     * @param userIdentifier User identifier for assertion options (can be username or email)
     * @return Struct containing PublicKeyCredentialRequestOptions (WebAuthn JSON format)
     */
    Struct generateAuthenticationOptions(String userIdentifier);
    
    /**
     * Verify an authentication response.
     *
     * @param response The full response struct
     * @return Struct containing the verification results
     */
    public Struct verifyAuthenticationResponse(Struct response);

    public Struct validateAssertionSignature(Struct response, String credentialPublicKey);

    /**
     * Validate assertion signature with optional User Verification and sign count checks.
     *
     * @param response Full PublicKeyCredential response payload
     * @param credentialPublicKey Stored credential public key
     * @param requireUserVerification true to fail when UV flag is not set in authenticator data
     * @param storedSignCount Last known sign count
     * @return Struct containing the validation results
     */
    public Struct validateAssertionSignature(Struct response, String credentialPublicKey, 
            boolean requireUserVerification, Long storedSignCount);

    /**
     * Validate assertion signature against an expected relying party and challenge.
     *
     * @param response Full PublicKeyCredential response payload
     * @param credentialPublicKey Stored credential public key
     * @param requireUserVerification true to fail when UV flag is not set in authenticator data
     * @param storedSignCount Last known sign count
     * @param rpOrigin Expected relying party value
     * @param expectedChallenge The challenge that was sent to the client
     * @return Struct containing the validation results
     * @deprecated Use {@link #validateAssertionSignature(Struct, String, boolean, Long, String, String, String)}.
     */
    @Deprecated
    public Struct validateAssertionSignature(Struct response, String credentialPublicKey,
            boolean requireUserVerification, Long storedSignCount,
            String rpOrigin, String expectedChallenge);

    /**
     * Delegates to the six-argument overload; expectedOrigin is not passed on.
     */
    public default Struct validateAssertionSignature(Struct assertionResponse, String publicKeyBase64,
            boolean userVerificationRequired, Long storedSignCount,
            String expectedRpId, String expectedChallenge, String expectedOrigin) {
        return validateAssertionSignature(assertionResponse, publicKeyBase64, userVerificationRequired,
                storedSignCount, expectedRpId, expectedChallenge);
    }
    
    /**
     * Get the configured challenge store type.
     * 
     * @return Challenge store type
     */
    String getChallengeStoreType();
    
    /**
     * Get the configured challenge store type as enum.
     * 
     * @return Challenge store type enum
     */
    ChallengeStoreType getChallengeStoreTypeEnum();
    
    /**
     * Get the configured challenge TTL in seconds.
     * 
     * @return Challenge TTL in seconds
     */
    long getChallengeTtlSeconds();
    
    /**
     * Retrieve stored challenge data.
     * 
     * @param challengeId Challenge identifier
     * @return StoredChallengeData
     */
    StoredChallengeData getChallenge(String challengeId);
    
    /**
     * Retrieve challenge data for an expected scope.
     * 
     * @param challengeId Challenge identifier
     * @param expectedScope Expected scope (registration/authentication)
     * @return StoredChallengeData
     */
    StoredChallengeData getChallenge(String challengeId, String expectedScope);
    
    /**
     * Remove a challenge.
     * 
     * @param challengeId Challenge identifier
     * @return true if challenge was removed
     */
    boolean removeChallenge(String challengeId);
    
    /**
     * Remove a challenge for an expected scope.
     * 
     * @param challengeId Challenge identifier
     * @param expectedScope Expected scope (registration/authentication)
     * @return true if challenge was removed
     */
    boolean removeChallenge(String challengeId, String expectedScope);
    
    /**
     * Release resources held by this service.
     */
    void release();
}
