/*
 * Starts the server on a temporary root whose security properties set a 120-second challenge
 * lifetime, then exercises the passkey service it installs. It covers registration options and the
 * CSRF state they move, attestation objects in the none and packed formats, and assertion
 * signatures. SoftwareAuthenticator builds these for each of its three key algorithms. States and
 * challenges go to the in-memory store, and the helpers turn alternating arguments or maps into
 * the Struct the service takes.
 */
package coldfusion.tagext.security.passkey;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultPasskeyServiceTest {

    static final String RP = "example.test";
    static final String ORIGIN = "https://example.test";

    @TempDir
    static Path tmp;
    static DefaultPasskeyService service;

    @BeforeAll
    static void start() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/security.properties"), "passkey.challengeTtl=120\n");
        CFService.start(root.toString());
        service = (DefaultPasskeyService) ServiceFactory.getPasskeyService();
    }

    @AfterAll
    static void stop() throws Exception {
        CFService.stop();
    }

    /**
     * Keys and values alternate, so an odd count would index past the end of the array.
     */
    private static Struct struct(Object... pairs) {
        Struct s = new Struct();
        for (int i = 0; i < pairs.length; i += 2) s.put(pairs[i], pairs[i + 1]);
        return s;
    }

    private static Struct toStruct(Map<String, Object> values) {
        Struct s = new Struct();
        s.putAll(values);
        return s;
    }

    /**
     * Stores a state bound to the user under the token in memory and returns the token, so the
     * call can be used inline as an argument.
     */
    private static String newState(String token, String user) {
        PasskeyState state = new PasskeyState(token);
        state.bindUsername(user);
        service.updatePasskeyState(token, state, ChallengeStoreType.MEMORY);
        return token;
    }

    @Test
    void registrationOptionsMoveTheStateOnceAndNeedAnRpId() {
        assertEquals(120, service.getChallengeTtlSeconds());
        String token = newState("tok-1", "ann");
        Struct options = service.generateRegistrationOptions(struct("csrfToken", token, "rpName", "Example", "rpId", RP));
        assertNotNull(options.get("challenge"));
        // The state read back through the token has moved to REGISTRATION_PENDING. If no
        // PasskeyState comes back, the pattern gives null and the check fails.
        assertEquals(PasskeyStateType.REGISTRATION_PENDING, service.validateCsrfToken(token, ChallengeStoreType.MEMORY).get("state") instanceof PasskeyState s ? s.getState() : null);
        // a second registration request on the same state is refused
        assertEquals("CSRF_INVALID", service.generateRegistrationOptions(struct("csrfToken", token, "rpName", "Example", "rpId", RP)).get("code"));
        // Without an rpId the service throws, unlike the refused CSRF case, which returns a code
        // in the result.
        assertThrows(DefaultPasskeyService.PasskeyServiceException.class,
                () -> service.generateRegistrationOptions(struct("csrfToken", newState("tok-2", "bob"), "rpName", "Example")));
        // This state's first timestamp is ten minutes back and its second is now. It is refused,
        // so a recent second time does not keep an old state usable.
        PasskeyState old = new PasskeyState("tok-3", PasskeyStateType.INITIATED, System.currentTimeMillis() - 600_000, System.currentTimeMillis(), null, null, "cy", null);
        service.updatePasskeyState("tok-3", old, ChallengeStoreType.MEMORY);
        assertEquals("CSRF_INVALID", service.generateRegistrationOptions(struct("csrfToken", "tok-3", "rpName", "Example", "rpId", RP)).get("code"));
    }

    @Test
    void attestationAcceptsNoneAndPackedSelfAttestationForEachAlgorithm() throws Exception {
        // The algorithm numbers that SoftwareAuthenticator maps to EC P-256, RSA 2048 and Ed25519
        // keys.
        for (int alg : new int[] {-7, -257, -8}) {
            SoftwareAuthenticator authenticator = new SoftwareAuthenticator(alg);
            byte[] clientData = SoftwareAuthenticator.clientData("webauthn.create", "c", ORIGIN);
            for (String fmt : new String[] {"none", "packed"}) {
                Struct result = service.verifyAttestationObject(SoftwareAuthenticator.b64(authenticator.attestationObject(RP, fmt, clientData)),
                        SoftwareAuthenticator.b64(clientData), RP);
                assertEquals(true, result.get("success"), alg + " " + fmt + ": " + result.get("message"));
                // The result carries the credential key exactly as the authenticator encoded it.
                assertEquals(SoftwareAuthenticator.b64(authenticator.coseKey()), result.get("credentialPublicKey"));
            }
            // packed signed over other client data is refused
            Struct forged = service.verifyAttestationObject(SoftwareAuthenticator.b64(authenticator.attestationObject(RP, "packed", clientData)),
                    SoftwareAuthenticator.b64(SoftwareAuthenticator.clientData("webauthn.create", "other", ORIGIN)), RP);
            assertEquals(false, forged.get("success"));
        }
        SoftwareAuthenticator ec = new SoftwareAuthenticator(-7);
        byte[] clientData = SoftwareAuthenticator.clientData("webauthn.create", "c", ORIGIN);
        // The authenticator data holds the hash of example.test, so verifying against other.test
        // is refused.
        assertEquals(false, service.verifyAttestationObject(SoftwareAuthenticator.b64(ec.attestationObject(RP, "none", clientData)),
                SoftwareAuthenticator.b64(clientData), "other.test").get("success"));
    }

    @Test
    void assertionIsCheckedAndRefusedOnEachFault() throws Exception {
        for (int alg : new int[] {-7, -257, -8}) {
            SoftwareAuthenticator authenticator = new SoftwareAuthenticator(alg);
            String key = SoftwareAuthenticator.b64(authenticator.coseKey());
            String challenge = (String) service.generateAuthenticationOptions(struct("rpId", RP)).get("challenge");
            // The options' challenge is stored under auth_ followed by the challenge itself.
            assertEquals(challenge, service.getChallenge("auth_" + challenge).options.get("challenge"));
            Struct ok = service.validateAssertionSignature(toStruct(authenticator.assertion(RP, challenge, ORIGIN, true)), key, true, 0L, RP, challenge, ORIGIN);
            assertEquals(true, ok.get("success"), alg + ": " + ok.get("message"));
            // A fresh authenticator's first assertion counts 1.
            assertEquals(1L, ok.get("signCount"));
        }
        // a challenge lives for the configured 120 s
        PasskeyCacheHelper.storeChallenge("auth_old", new StoredChallengeData(new Struct(), null, System.currentTimeMillis() - 90_000), "memory", 120);
        assertNotNull(service.getChallenge("auth_old"));
        SoftwareAuthenticator authenticator = new SoftwareAuthenticator(-7);
        String key = SoftwareAuthenticator.b64(authenticator.coseKey());
        // Any text works here, because the expected challenge is passed in rather than looked up.
        String challenge = "abc";
        assertRefused(service.validateAssertionSignature(toStruct(authenticator.assertion(RP, challenge, "https://evil.test", true)), key, true, 0L, RP, challenge, ORIGIN));
        assertRefused(service.validateAssertionSignature(toStruct(authenticator.assertion(RP, "other", ORIGIN, true)), key, true, 0L, RP, challenge, ORIGIN));
        Map<String, Object> third = authenticator.assertion(RP, challenge, ORIGIN, true);
        // This authenticator's third assertion counts 3. With 5 passed where the other calls pass
        // 0, it is refused.
        assertRefused(service.validateAssertionSignature(toStruct(third), key, true, 5L, RP, challenge, ORIGIN));
        // The flags lack user verification while true is passed as the third argument.
        assertRefused(service.validateAssertionSignature(toStruct(authenticator.assertion(RP, challenge, ORIGIN, false)), key, true, 0L, RP, challenge, ORIGIN));
        Struct badSignature = toStruct(authenticator.assertion(RP, challenge, ORIGIN, true));
        // A signature from another key over other bytes replaces the real one.
        badSignature.put("signature", SoftwareAuthenticator.b64(new SoftwareAuthenticator(-7).sign(new byte[] {1})));
        assertRefused(service.validateAssertionSignature(badSignature, key, true, 0L, RP, challenge, ORIGIN));
    }

    private static void assertRefused(Struct result) {
        assertEquals(false, result.get("success"), String.valueOf(result.get("message")));
    }
}
