/*
 * Issues WebAuthn passkey registration and authentication options and checks authenticator
 * responses against them. Option generators make a 32-byte random challenge and store it through
 * PasskeyCacheHelper for the configured TTL. When a CSRF token is given, they also move the
 * PasskeyState bound to that token from INITIATED into a pending step and write it back to the
 * same store. Response checks decode base64url inputs and read authenticator data and CBOR with a
 * small built-in decoder. They then compare the rpId hash, flags, challenge, origin and sign
 * count, and verify an ES256, RS256 or EdDSA signature over the authenticator data followed by the
 * SHA-256 of clientDataJSON. Challenge TTL and store type are read from the security service's
 * passkey config on every call, with fixed fallbacks.
 */
package coldfusion.tagext.security.passkey;

import coldfusion.runtime.Struct;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.wddx.Base64Encoder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds no instance fields; every mutable value lives in the PasskeyCacheHelper stores or in the
 * PasskeyState objects they return.
 */
public class DefaultPasskeyService implements PasskeyService {

    /**
     * Shared across calls and used only to read clientDataJSON as a tree in
     * extractStringFieldFromClientData.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * Supplies the bytes of every challenge made by generateChallenge.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * 32 bytes encode to 44 base64 characters with one '=' pad, so a challenge becomes a
     * 43-character base64url string once the pad is dropped.
     */
    private static final int CHALLENGE_LENGTH = 32;
    /**
     * Fallback TTL in seconds, used when the config is missing, unreadable or outside 30 to 600.
     */
    private static final long CHALLENGE_EXPIRY_SECONDS = 60;

    /**
     * COSE algorithm identifiers as they appear in key parameter 3 and in a packed attStmt "alg".
     * They are also the three offered in pubKeyCredParams, in the order ES256, RS256, EdDSA.
     */
    private static final int COSE_ALG_ES256 = -7;
    private static final int COSE_ALG_RS256 = -257;
    private static final int COSE_ALG_EDDSA = -8;

    // Minimal CBOR decoder: unsigned/negative ints, byte/text strings, arrays and maps.
    private static Object parseCborAt(byte[] data, int[] offset) {
        // Running past the end yields null rather than an exception, so a truncated array or map
        // ends up with null elements instead of failing.
        if (offset[0] >= data.length) return null;
        int pos = offset[0];
        // The initial byte splits into the major type (top three bits) and additional info (low
        // five bits). For example 0xA5 is major 5, a map of 5 entries, and 0x58 is major 2, a byte
        // string whose length follows in one byte.
        int initial = data[pos] & 0xff;
        int major = initial >> 5;
        int additional = initial & 0x1f;
        pos++;
        switch (major) {
            case 0: {
                // Unsigned integers always come back as Long whatever their width, which is why
                // the map getters turn Integer keys into Long before lookup.
                long u = readCborUint(data, pos, additional);
                offset[0] = skipCborUintLength(pos, additional);
                return u;
            }
            case 1: {
                long n = readCborUint(data, pos, additional);
                offset[0] = skipCborUintLength(pos, additional);
                // Negative integers encode -1 - n. For example 0x26 gives n = 6 and so -7 (ES256),
                // and 0x39 0x01 0x00 gives n = 256 and so -257 (RS256).
                return -1L - n;
            }
            case 2: {
                int blen = (int) readCborUint(data, pos, additional);
                int bstart = skipCborUintLength(pos, additional);
                // Checking the claimed length against the input first means a length longer than
                // the data returns null instead of throwing from copyOfRange.
                if (bstart + blen > data.length) return null;
                offset[0] = bstart + blen;
                // Returns a fresh copy, so later changes to the result do not touch the input
                // array.
                return Arrays.copyOfRange(data, bstart, bstart + blen);
            }
            case 3: {
                int tlen = (int) readCborUint(data, pos, additional);
                int tstart = skipCborUintLength(pos, additional);
                if (tstart + tlen > data.length) return null;
                offset[0] = tstart + tlen;
                // Text strings are decoded as UTF-8, so map keys such as "fmt" and "authData" come
                // back as ordinary Java strings.
                return new String(data, tstart, tlen, StandardCharsets.UTF_8);
            }
            case 4: {
                int count = (int) readCborUint(data, pos, additional);
                int[] cur = new int[]{skipCborUintLength(pos, additional)};
                // Every element takes at least one byte of the remaining input.
                if (count < 0 || (count > 0 && count > data.length - cur[0])) return null;
                List<Object> list = new ArrayList<>(count);
                // Elements are read recursively through the shared cursor cur, so each nested item
                // moves it past itself before the next element is read.
                for (int i = 0; i < count; i++) list.add(parseCborAt(data, cur));
                offset[0] = cur[0];
                return list;
            }
            case 5: {
                int count = (int) readCborUint(data, pos, additional);
                int[] cur = new int[]{skipCborUintLength(pos, additional)};
                // Every entry takes at least two bytes (key and value) of the remaining input.
                if (count < 0 || (count > 0 && count > (data.length - cur[0]) / 2)) return null;
                // LinkedHashMap keeps entries in encoding order; if a key repeats, the later value
                // replaces the earlier one.
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    Object key = parseCborAt(data, cur);
                    Object val = parseCborAt(data, cur);
                    map.put(key, val);
                }
                offset[0] = cur[0];
                return map;
            }
            default:
                // Tags (major 6) and floats or simple values (major 7) are not decoded and yield
                // null. An attestation object or COSE key that uses them at the top level is
                // therefore treated as unreadable.
                return null;
        }
    }

    /**
     * Reads the argument of a CBOR head. Values under 24 are stored inline, and 24, 25 and 26 take
     * 1, 2 and 4 big-endian bytes after the head. For example, additional 25 with bytes 0x01 0x00
     * gives 256.
     */
    private static long readCborUint(byte[] data, int pos, int additional) {
        if (additional < 24) return additional;
        if (additional == 24) return data[pos] & 0xffL;
        if (additional == 25) return ((long)(data[pos] & 0xff) << 8) | (data[pos + 1] & 0xffL);
        if (additional == 26) return ((long)(data[pos] & 0xff) << 24) | ((long)(data[pos + 1] & 0xff) << 16) | ((long)(data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xffL);
        return 0L;
    }

    /**
     * Gives the position just after the argument bytes and pairs with readCborUint. Both must
     * agree on the argument width, or the cursor would not land on the next item.
     */
    private static int skipCborUintLength(int pos, int additional) {
        if (additional < 24) return pos;
        if (additional == 24) return pos + 1;
        if (additional == 25) return pos + 2;
        if (additional == 26) return pos + 4;
        if (additional == 27) return pos + 8;
        return pos;
    }

    // Integer keys are stored as Long by the CBOR decoder.
    private static Object cborMapKey(Object key) {
        // String keys pass through unchanged, so getCborMapString(map, "fmt") matches a
        // text-string key while getCborMapInt(map, 3) matches the Long 3.
        return key instanceof Integer ? Long.valueOf((Integer) key) : key;
    }

    private static byte[] getCborMapByteString(Map<Object, Object> map, Object key) {
        Object v = map.get(cborMapKey(key));
        // Each typed getter returns null when the key is absent or holds a different CBOR type, so
        // callers need only one null check.
        return v instanceof byte[] ? (byte[]) v : null;
    }

    private static String getCborMapString(Map<Object, Object> map, Object key) {
        Object v = map.get(cborMapKey(key));
        return v instanceof String ? (String) v : null;
    }

    private static Map<Object, Object> getCborMapMap(Map<Object, Object> map, Object key) {
        Object v = map.get(cborMapKey(key));
        return v instanceof Map ? (Map<Object, Object>) v : null;
    }

    private static List<Object> getCborMapArray(Map<Object, Object> map, Object key) {
        Object v = map.get(cborMapKey(key));
        return v instanceof List ? (List<Object>) v : null;
    }

    private static Integer getCborMapInt(Map<Object, Object> map, Object key) {
        Object v = map.get(cborMapKey(key));
        // The Long is narrowed to int; COSE identifiers such as -257 fit without loss.
        return v instanceof Long ? (int)(long)(Long) v : null;
    }

    private static byte[] getCborArrayByteString(List<Object> list, int index) {
        if (list == null || index < 0 || index >= list.size()) return null;
        Object v = list.get(index);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    public DefaultPasskeyService() {
        PasskeyLogger.debug("Passkey.ServiceInitialized");
    }

    @Override
    public String getChallengeStoreType() {
        // Any exception while reading the config is swallowed and the default is returned, so a
        // missing security service never stops challenge storage.
        try {
            SecurityService secService = ServiceFactory.getSecurityService();

            if (secService != null) {
                Map passkeyConfig = secService.getPasskeyConfig();
                if (passkeyConfig != null) {
                    String value = (String) passkeyConfig.get("challengeStore");
                    if (value != null && !value.trim().isEmpty()) {
                        // Trimmed and lower-cased before ChallengeStoreType.fromString sees it, so
                        // case and surrounding spaces in the config do not matter.
                        return value.toLowerCase().trim();
                    }
                }
            }
        } catch (Exception e) {
        }

        // Used when the service, the config map or the key is absent, the value is blank, or
        // reading it failed.
        return ChallengeStoreType.MEMORY.getValue();
    }

    @Override
    public long getChallengeTtlSeconds() {
        try {
            SecurityService secService = ServiceFactory.getSecurityService();

            if (secService == null) {
                return CHALLENGE_EXPIRY_SECONDS;
            }

            Map passkeyConfig = secService.getPasskeyConfig();
            if (passkeyConfig == null) {
                return CHALLENGE_EXPIRY_SECONDS;
            }

            Object ttlObj = passkeyConfig.get("challengeTtl");
            // Only Number values count; a string value falls through to the default.
            if (ttlObj instanceof Number) {
                // intValue truncates, so 45.9 becomes 45. Values outside 30 to 600 seconds, such
                // as 20 or 900, give the 60-second default.
                int value = ((Number) ttlObj).intValue();
                if (value >= 30 && value <= 600) {
                    return value;
                }
            }
        } catch (Exception e) {
        }

        return CHALLENGE_EXPIRY_SECONDS;
    }

    @Override
    public ChallengeStoreType getChallengeStoreTypeEnum() {
        // How names that do not match a store type are mapped is left to
        // ChallengeStoreType.fromString.
        return ChallengeStoreType.fromString(getChallengeStoreType());
    }

    /**
     * Returns a Struct with valid and message and, only when valid, the PasskeyState under
     * "state". The generators read the state back out of this Struct.
     */
    public Struct validateCsrfToken(String csrfToken, ChallengeStoreType storeType) {
        Struct result = new Struct();
        result.put("valid", false);
        result.put("message", "");

        if (csrfToken == null || csrfToken.trim().isEmpty()) {
            result.put("message", PasskeyLogger.getMessage("Passkey.TokenRequired"));
            PasskeyLogger.warn("Passkey.CsrfTokenEmpty");
            return result;
        }

        // Looks the state up by token in the chosen store only, so a token saved in another store
        // type is not found here.
        PasskeyState state = PasskeyCacheHelper.getState(csrfToken, storeType);

        if (state == null) {
            result.put("message", PasskeyLogger.getMessage("Passkey.CsrfInvalidOrExpired"));
            PasskeyLogger.warn("Passkey.CsrfStateNotFound");
            return result;
        }

        long ttl = getChallengeTtlSeconds();
        // Expired state is removed at once, so later lookups with the same token return null and
        // report the same invalid-or-expired message.
        if (state.isExpired(ttl)) {
            PasskeyCacheHelper.removeState(csrfToken, storeType);
            result.put("message", PasskeyLogger.getMessage("Passkey.CsrfInvalidOrExpired"));
            PasskeyLogger.warn("Passkey.CsrfTokenExpired");
            return result;
        }

        result.put("valid", true);
        result.put("state", state);
        return result;
    }

    /**
     * Writes the changed state back under the same token. Both generator flows treat false as a
     * failed state update and return an error Struct.
     */
    public boolean updatePasskeyState(String csrfToken, PasskeyState state, ChallengeStoreType storeType) {
        return PasskeyCacheHelper.updateState(csrfToken, state, storeType);
    }

    /**
     * All CSRF and state-sequence failures share this shape with code CSRF_INVALID. A missing
     * rpName or rpId throws instead.
     */
    private Struct csrfErrorResponse(String message) {
        Struct result = new Struct();
        result.put("success", false);
        result.put("error", message);
        result.put("code", "CSRF_INVALID");
        return result;
    }

    @Override
    public Struct generateRegistrationOptions(PasskeyRegistrationOptions options) {
        // Skips CSRF and state checks and always stores the challenge in the memory store,
        // whatever store is configured.
        return generateRegistrationOptionsWithStore(options, ChallengeStoreType.MEMORY);
    }

    @Override
    public Struct verifyRegistrationResponse(Struct response) {
        // Always throws; registration responses are checked through verifyAttestationObject
        // instead.
        throw new UnsupportedOperationException(PasskeyLogger.getMessage("Passkey.RegistrationVerifyNotImplemented"));
    }

    @Override
    public Struct verifyAttestationObject(String attestationObjectBase64, String clientDataJSONBase64, String rpId) {
        // Defaults to not requiring the user-verified flag.
        return verifyAttestationObject(attestationObjectBase64, clientDataJSONBase64, rpId, false);
    }

    /**
     * Checks a registration result and returns success, a message and, on success, the credential
     * public key as base64url COSE bytes. Every failure leaves success false with a message;
     * exceptions are caught and reported the same way.
     */
    @Override
    public Struct verifyAttestationObject(String attestationObjectBase64, String clientDataJSONBase64, String rpId, boolean userVerificationRequired) {
        Struct result = new Struct();
        result.put("success", false);
        result.put("message", "");

        // The attestation object and rpId are both required; a blank rpId reports the rpId-hash
        // mismatch message.
        if (attestationObjectBase64 == null || attestationObjectBase64.trim().isEmpty()) {
            result.put("message", PasskeyLogger.getMessage("Passkey.AttestationObjectInvalid"));
            return result;
        }
        if (rpId == null || rpId.trim().isEmpty()) {
            result.put("message", PasskeyLogger.getMessage("Passkey.AttestationRpIdHashMismatch"));
            return result;
        }

        try {
            byte[] attestationObjectBytes = Base64Encoder.decodeUrl(attestationObjectBase64);
            // clientDataJSON is optional here because only the packed format needs it; a "none"
            // attestation passes without it.
            byte[] clientDataJSON = (clientDataJSONBase64 != null && !clientDataJSONBase64.trim().isEmpty())
                    ? Base64Encoder.decodeUrl(clientDataJSONBase64) : null;

            // The attestation object is a CBOR map with the text keys fmt, attStmt and authData.
            Object attObjRaw = parseCborAt(attestationObjectBytes, new int[]{0});
            if (!(attObjRaw instanceof Map)) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationObjectInvalid"));
                return result;
            }
            @SuppressWarnings("unchecked")
            Map<Object, Object> attObj = (Map<Object, Object>) attObjRaw;
            byte[] authData = getCborMapByteString(attObj, "authData");
            // 37 bytes is the fixed header: a 32-byte rpId hash, one flag byte and a 4-byte sign
            // count.
            if (authData == null || authData.length < 37) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationAuthDataTooShort"));
                return result;
            }

            byte[] rpIdHash = Arrays.copyOfRange(authData, 0, 32);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The first 32 bytes must equal the SHA-256 of the rpId's UTF-8 bytes.
            // MessageDigest.isEqual compares the whole arrays.
            byte[] expectedRpIdHash = sha256.digest(rpId.getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(rpIdHash, expectedRpIdHash)) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationRpIdHashMismatch"));
                return result;
            }

            // Flag bit 0x01 is user present, 0x04 is user verified and 0x40 marks attested
            // credential data in authData.
            byte flags = authData[32];
            if ((flags & 0x01) == 0) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationUserPresentNotSet"));
                return result;
            }
            if (userVerificationRequired && (flags & 0x04) == 0) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationUserVerifiedNotSet"));
                return result;
            }

            String fmt = getCborMapString(attObj, "fmt");
            if (fmt == null || fmt.isEmpty()) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationObjectInvalid"));
                return result;
            }

            // Without bit 0x40 there is no credential in authData to extract, so the check stops
            // here.
            if ((flags & 0x40) == 0) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationAttestedDataMissing"));
                return result;
            }

            // rpIdHash(32) + flags(1) + signCount(4) + AAGUID(16)
            int credIdLenOffset = 53;
            // The credential ID length sits in bytes 53 and 54, so authData must be at least 55
            // bytes long.
            if (authData.length < credIdLenOffset + 2) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationAuthDataTooShort"));
                return result;
            }
            // Big-endian 16-bit length. For example, bytes 0x00 0x40 give 64, so the key starts at
            // 53 + 2 + 64 = 119.
            int credIdLen = ((authData[credIdLenOffset] & 0xff) << 8) | (authData[credIdLenOffset + 1] & 0xff);
            int keyOffset = credIdLenOffset + 2 + credIdLen;
            if (authData.length <= keyOffset) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationAuthDataTooShort"));
                return result;
            }
            // Everything from keyOffset to the end of authData is taken as the COSE key. The
            // algorithm lookup decodes only the first CBOR item of it.
            byte[] credentialPublicKeyBytes = Arrays.copyOfRange(authData, keyOffset, authData.length);
            // A key without parameter 3 counts as ES256 through getCoseAlgorithm's fallback; any
            // algorithm outside the three offered is refused.
            int credAlg = getCoseAlgorithm(credentialPublicKeyBytes);
            if (credAlg != COSE_ALG_ES256 && credAlg != COSE_ALG_RS256 && credAlg != COSE_ALG_EDDSA) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationCredentialAlgorithmUnsupported", String.valueOf(credAlg)));
                return result;
            }

            boolean formatOk = true;
            // Only "none" and "packed" are accepted. "none" does no signature check, and every
            // other format fails with FormatNotSupported.
            switch (fmt) {
                case "none":
                    break;
                case "packed":
                    formatOk = verifyPackedAttestation(attObj, authData, clientDataJSON, credentialPublicKeyBytes, credAlg, result);
                    if (!formatOk) return result;
                    break;
                default:
                    result.put("message", PasskeyLogger.getMessage("Passkey.AttestationFormatNotSupported", fmt));
                    return result;
            }

            // Returns the raw COSE bytes as base64url, the same form validateAssertionSignature
            // later expects in publicKeyBase64.
            String credentialPublicKeyBase64 = Base64Encoder.encodeUrl(credentialPublicKeyBytes);
            result.put("success", true);
            result.put("message", PasskeyLogger.getMessage("Passkey.SignatureVerified"));
            result.put("credentialPublicKey", credentialPublicKeyBase64);
        } catch (Exception e) {
            // Decode errors and crypto exceptions become a failed result with the exception
            // message rather than propagating.
            result.put("message", PasskeyLogger.getMessage("Passkey.AssertionValidationError", e.getMessage()));
            PasskeyLogger.error("Passkey.AssertionValidationFailed", e, new Object[]{e.getMessage()});
        }
        return result;
    }

    /**
     * Checks a packed self attestation: sig must verify with the new credential's own key over
     * authData followed by SHA-256(clientDataJSON). On failure it writes the message into result
     * and returns false, and the caller returns that result unchanged.
     */
    private boolean verifyPackedAttestation(Map<Object, Object> attObj, byte[] authData, byte[] clientDataJSON,
                                            byte[] credentialPublicKeyBytes, int credAlg, Struct result) {
        try {
            Map<Object, Object> attStmt = getCborMapMap(attObj, "attStmt");
            if (attStmt == null) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationPackedSignatureInvalid"));
                return false;
            }
            // Statements that carry a certificate chain or an ECDAA key id are refused, so only
            // self attestation can pass.
            if (attStmt.containsKey(cborMapKey("x5c")) || attStmt.containsKey(cborMapKey("ecdaaKeyId"))) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationPackedX5cNotSupported"));
                return false;
            }
            Integer stmtAlg = getCborMapInt(attStmt, "alg");
            // The statement's alg must equal the credential key's alg; for example, both must be
            // -7.
            if (stmtAlg == null || stmtAlg != credAlg) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationPackedAlgMismatch"));
                return false;
            }
            byte[] sig = getCborMapByteString(attStmt, "sig");
            // Without clientDataJSON there is nothing to hash into the signed data, so a packed
            // attestation fails.
            if (sig == null || clientDataJSON == null) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationPackedSignatureInvalid"));
                return false;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] clientDataHash = md.digest(clientDataJSON);
            // The signed data is authData followed directly by the 32-byte client data hash; a
            // 200-byte authData gives 232 bytes.
            byte[] signedData = new byte[authData.length + clientDataHash.length];
            System.arraycopy(authData, 0, signedData, 0, authData.length);
            System.arraycopy(clientDataHash, 0, signedData, authData.length, clientDataHash.length);

            boolean verified = false;
            // The verifier is chosen from the credential's algorithm, which the caller has already
            // limited to these three values.
            if (credAlg == COSE_ALG_ES256) {
                verified = verifyES256Signature(credentialPublicKeyBytes, signedData, sig);
            } else if (credAlg == COSE_ALG_RS256) {
                verified = verifyRS256Signature(credentialPublicKeyBytes, signedData, sig);
            } else if (credAlg == COSE_ALG_EDDSA) {
                verified = verifyEdDSASignature(credentialPublicKeyBytes, signedData, sig);
            }
            if (!verified) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AttestationPackedSignatureInvalid"));
                return false;
            }
            return true;
        } catch (Exception e) {
            PasskeyLogger.error("Passkey.AssertionValidationFailed", e, new Object[]{e.getMessage()});
            result.put("message", PasskeyLogger.getMessage("Passkey.AttestationPackedSignatureInvalid"));
            return false;
        }
    }

    @Override
    public Struct generateAuthenticationOptions(String username) {
        byte[] challengeBytes = generateChallenge();
        String challenge = Base64Encoder.encodeUrl(challengeBytes);
        Struct authOptions = new Struct();
        authOptions.put("challenge", challenge);
        // The timeout is the TTL in milliseconds, so a 60-second TTL gives 60000.
        authOptions.put("timeout", getChallengeTtlSeconds() * 1000L);
        authOptions.put("userVerification", "preferred");

        // The "auth_" prefix keeps authentication entries apart from registration entries, which
        // are stored under the bare challenge. Lookups must use the same prefixed key.
        String authChallengeKey = "auth_" + challenge;
        StoredChallengeData stored = new StoredChallengeData(
            authOptions,
            null,
            System.currentTimeMillis()
        );

        // The cache TTL is passed in whole seconds; the accepted 30 to 600 range fits the int
        // cast.
        PasskeyCacheHelper.storeChallenge(authChallengeKey, stored,
                             ChallengeStoreType.MEMORY.getValue(),
                             (int) getChallengeTtlSeconds());

        PasskeyLogger.debug("Passkey.AuthenticationOptionsGenerated");
        return authOptions;
    }

    @Override
    public Struct verifyAuthenticationResponse(Struct response) {
        // Always throws; assertions are checked through validateAssertionSignature instead.
        throw new UnsupportedOperationException(PasskeyLogger.getMessage("Passkey.AuthenticationVerifyNotImplemented"));
    }

    /**
     * Runs the registration step of a CSRF-bound session. It validates the token, requires the
     * state to be INITIATED with a bound username, builds options, stores the challenge and then
     * records the pending registration in the state. CSRF and sequence failures return an error
     * Struct, while a null Struct or missing rp fields throw.
     */
    public Struct generateRegistrationOptions(Struct optionsStruct) {
        if (optionsStruct == null) {
            throw new PasskeyServiceException(PasskeyLogger.getMessage("Passkey.OptionsStructNull"));
        }

        // A challengeStore value in the Struct overrides the config. The same store is used for
        // the CSRF lookup, challenge storage and state write-back, so token and challenge must
        // live in one store.
        String challengeStoreValue = getStringParam(optionsStruct, "challengeStore", null);
        ChallengeStoreType challengeStore = challengeStoreValue != null
            ? ChallengeStoreType.fromString(challengeStoreValue)
            : getChallengeStoreTypeEnum();

        String csrfToken = getStringParam(optionsStruct, "csrfToken", null);
        // A missing token returns the CSRF error Struct, not an exception.
        if (csrfToken == null || csrfToken.trim().isEmpty()) {
            return csrfErrorResponse(PasskeyLogger.getMessage("Passkey.CsrfTokenRequired"));
        }

        Struct csrfValidation = validateCsrfToken(csrfToken, challengeStore);
        if (!getBooleanParam(csrfValidation, "valid", false)) {
            return csrfErrorResponse((String) csrfValidation.get("message"));
        }
        // validateCsrfToken puts "state" into the Struct only when valid is true, so it is present
        // here.
        PasskeyState state = (PasskeyState) csrfValidation.get("state");

        // Only a state still in INITIATED may start registration; any other state returns
        // InvalidOperationSequence.
        if (state.getState() != PasskeyStateType.INITIATED) {
            PasskeyLogger.warn("Passkey.StateTransitionFailed", 
                "INITIATED", state.getState());
            return csrfErrorResponse(PasskeyLogger.getMessage("Passkey.InvalidOperationSequence"));
        }

        // The username comes from the state bound to the token; any username in optionsStruct is
        // not read.
        String username = state.getUsername();
        if (username == null || username.trim().isEmpty()) {
            PasskeyLogger.warn("Passkey.StateTransitionFailed", "bound username", "none");
            return csrfErrorResponse(PasskeyLogger.getMessage("Passkey.UsernameRequiredForRegistration"));
        }

        // A missing rpName or rpId throws PasskeyServiceException, unlike the CSRF failures above,
        // which return a Struct.
        String rpName = getStringParam(optionsStruct, "rpName", null);
        if (rpName == null || rpName.trim().isEmpty()) {
            throw new PasskeyServiceException(PasskeyLogger.getMessage("Passkey.RpNameRequired"));
        }

        String rpId = getStringParam(optionsStruct, "rpId", null);
        if (rpId == null || rpId.trim().isEmpty()) {
            throw new PasskeyServiceException(PasskeyLogger.getMessage("Passkey.RpIdRequired"));
        }
        // displayName defaults to the username. A null userId lets
        // generateRegistrationOptionsWithStore fall back to the username.
        String displayName = getStringParam(optionsStruct, "displayName", username);
        String userId = getStringParam(optionsStruct, "userId", null);

        // Defaults to the TTL in milliseconds; string values are parsed, and unparsable ones also
        // fall back.
        long timeout = getLongParam(optionsStruct, "timeout", getChallengeTtlSeconds() * 1000L);
        String userVerification = getStringParam(optionsStruct, "userVerification", "preferred");
        String authenticatorAttachment = getStringParam(optionsStruct, "authenticatorAttachment", null);
        boolean requireResidentKey = getBooleanParam(optionsStruct, "requireResidentKey", false);
        String attestation = getStringParam(optionsStruct, "attestation", "none");

        PasskeyRegistrationOptions options = PasskeyRegistrationOptions.builder()
            .username(username)
            .displayName(displayName)
            .userId(userId)
            .rpName(rpName)
            .rpId(rpId)
            .timeout(timeout)
            .userVerification(userVerification)
            .authenticatorAttachment(authenticatorAttachment)
            .requireResidentKey(requireResidentKey)
            .attestation(attestation)
            .build();

        // The challenge is stored before the state changes, so the state below can record the
        // challenge that is already in the cache.
        Struct registrationOptions = generateRegistrationOptionsWithStore(options, challengeStore);

        String challenge = (String) registrationOptions.get("challenge");
        // startRegistration records the options and challenge in the state. Its failure, or a
        // failed write-back below, gives OperationStateUpdateFailed.
        if (!state.startRegistration(registrationOptions, challenge)) {
            PasskeyLogger.error("Passkey.RegistrationPendingFailed");
            return csrfErrorResponse(PasskeyLogger.getMessage("Passkey.OperationStateUpdateFailed"));
        }
        if (!updatePasskeyState(csrfToken, state, challengeStore)) {
            PasskeyLogger.error("Passkey.StateUpdateFailed");
            return csrfErrorResponse(PasskeyLogger.getMessage("Passkey.OperationStateUpdateFailed"));
        }

        // The returned Struct carries the WebAuthn creation fields together with the extra
        // success, rp and user fields.
        return registrationOptions;
    }

    /**
     * Builds the WebAuthn creation options Struct, stores it with the original options under the
     * challenge, then adds extra fields for the caller. Any exception inside is wrapped in
     * PasskeyServiceException.
     */
    private Struct generateRegistrationOptionsWithStore(PasskeyRegistrationOptions options, ChallengeStoreType storeType) {
        if (options == null) {
            throw new IllegalArgumentException(PasskeyLogger.getMessage("Passkey.RegistrationOptionsNull"));
        }

        PasskeyLogger.debug("Passkey.RegistrationOptionsGenerated", options.getUsername());

        try {
            Struct result = new Struct();

            byte[] challengeBytes = generateChallenge();
            // base64UrlEncode strips padding, so this 32-byte challenge becomes a 43-character
            // key.
            String challenge = base64UrlEncode(challengeBytes);
            result.put("challenge", challenge);

            Struct rp = new Struct();
            rp.put("name", options.getRpName());
            // rp.id is sent only when non-blank; a blank rpId leaves just the name.
            if (options.getRpId() != null && !options.getRpId().trim().isEmpty()) {
                rp.put("id", options.getRpId());
            }
            result.put("rp", rp);

            Struct user = new Struct();
            user.put("name", options.getUsername());
            user.put("displayName", options.getDisplayName());

            // Falls back to the username when userId is blank. user.id is the base64url of its
            // UTF-8 bytes, so "user1" becomes "dXNlcjE".
            String userId = options.getUserId() != null && !options.getUserId().trim().isEmpty()
                ? options.getUserId()
                : options.getUsername();
            byte[] userIdBytes = userId.getBytes(StandardCharsets.UTF_8);
            user.put("id", base64UrlEncode(userIdBytes));
            result.put("user", user);

            List<Struct> pubKeyCredParams = new ArrayList<>();
            pubKeyCredParams.add(createPubKeyCredParam(COSE_ALG_ES256));
            pubKeyCredParams.add(createPubKeyCredParam(COSE_ALG_RS256));
            pubKeyCredParams.add(createPubKeyCredParam(COSE_ALG_EDDSA));
            result.put("pubKeyCredParams", pubKeyCredParams);

            result.put("timeout", options.getTimeout());
            result.put("attestation", options.getAttestation());

            Struct authenticatorSelection = new Struct();
            if (options.getAuthenticatorAttachment() != null &&
                !options.getAuthenticatorAttachment().trim().isEmpty()) {
                authenticatorSelection.put("authenticatorAttachment", options.getAuthenticatorAttachment());
            }
            authenticatorSelection.put("requireResidentKey", options.isRequireResidentKey());
            // residentKey follows requireResidentKey: true gives "required" and false gives
            // "preferred".
            authenticatorSelection.put("residentKey", options.isRequireResidentKey() ? "required" : "preferred");
            authenticatorSelection.put("userVerification", options.getUserVerification());
            result.put("authenticatorSelection", authenticatorSelection);

            // _metadata records the username, the resolved userId and the generation time, and
            // travels with the stored options.
            Struct metadata = new Struct();
            metadata.put("username", options.getUsername());
            metadata.put("userId", userId);
            metadata.put("challengeGenerated", System.currentTimeMillis());
            result.put("_metadata", metadata);

            // The stored entry pairs the options Struct with the original
            // PasskeyRegistrationOptions and a creation timestamp.
            StoredChallengeData stored = new StoredChallengeData(
                result,
                options,
                System.currentTimeMillis()
            );

            // The key is the bare challenge string, and the TTL is the configured value in
            // seconds.
            PasskeyCacheHelper.storeChallenge(challenge, stored, storeType.getValue(), (int) getChallengeTtlSeconds());

            // Extra fields for the caller; rpId is "" when unset.
            result.put("success", Boolean.TRUE);
            result.put("rpName", options.getRpName());
            result.put("rpId", options.getRpId() != null ? options.getRpId() : "");
            result.put("userId", userId);
            result.put("userName", options.getUsername());

            return result;

        } catch (Exception e) {
            // Wraps any failure, including a null username reaching getBytes, with the cause kept.
            throw new PasskeyServiceException(PasskeyLogger.getMessage("Passkey.RegistrationOptionsFailed"), e);
        }
    }

    /**
     * Issues authentication options in the chosen store. When a CSRF token is given, the session
     * state must be INITIATED and moves to a pending authentication once the challenge is stored.
     * A null Struct or missing rpId throws.
     */
    public Struct generateAuthenticationOptions(Struct optionsStruct) {
        if (optionsStruct == null) {
            throw new PasskeyServiceException(PasskeyLogger.getMessage("Passkey.OptionsStructNull"));
        }

        String challengeStoreValue = getStringParam(optionsStruct, "challengeStore", null);
        ChallengeStoreType challengeStore = challengeStoreValue != null
            ? ChallengeStoreType.fromString(challengeStoreValue)
            : getChallengeStoreTypeEnum();

        String csrfToken = getStringParam(optionsStruct, "csrfToken", null);

        PasskeyState state = null;
        // The token is optional: without it, no state is checked or updated and options are still
        // issued.
        if (csrfToken != null && !csrfToken.trim().isEmpty()) {
            Struct csrfValidation = validateCsrfToken(csrfToken, challengeStore);
            if (!getBooleanParam(csrfValidation, "valid", false)) {
                return csrfErrorResponse((String) csrfValidation.get("message"));
            }
            state = (PasskeyState) csrfValidation.get("state");

            // As in registration, only an INITIATED state may start authentication.
            if (state.getState() != PasskeyStateType.INITIATED) {
                PasskeyLogger.warn("Passkey.StateTransitionFailed", 
                    "INITIATED", state.getState());
                return csrfErrorResponse(PasskeyLogger.getMessage("Passkey.InvalidOperationSequence"));
            }
        }

        getStringParam(optionsStruct, "username", "");
        String rpId = getStringParam(optionsStruct, "rpId", null);
        long timeout = getLongParam(optionsStruct, "timeout", getChallengeTtlSeconds() * 1000L);
        String userVerification = getStringParam(optionsStruct, "userVerification", "preferred");

        // rpId is required and is checked before a challenge is made, so a throw here stores
        // nothing.
        if (rpId == null || rpId.trim().isEmpty()) {
            throw new PasskeyServiceException(PasskeyLogger.getMessage("Passkey.RpIdRequiredForAuth"));
        }

        byte[] challengeBytes = generateChallenge();
        String challenge = base64UrlEncode(challengeBytes);

        Struct authOptions = new Struct();

        authOptions.put("challenge", challenge);
        authOptions.put("rpId", rpId);
        authOptions.put("timeout", timeout);
        authOptions.put("userVerification", userVerification);

        // Same prefixed key scheme as the username overload, but stored in the chosen store rather
        // than always in memory.
        String authChallengeKey = "auth_" + challenge;
        StoredChallengeData stored = new StoredChallengeData(
            authOptions,
            null,
            System.currentTimeMillis()
        );

        PasskeyCacheHelper.storeChallenge(authChallengeKey, stored, challengeStore.getValue(),
                             (int) getChallengeTtlSeconds());

        PasskeyLogger.debug("Passkey.AuthenticationOptionsGenerated");

        // state is non-null here only when a valid token was given.
        if (csrfToken != null && !csrfToken.trim().isEmpty() && state != null) {

            // startAuthentication records the options and challenge; its failure, or a failed
            // write-back, returns OperationStateUpdateFailed even though the challenge is already
            // stored.
            if (!state.startAuthentication(authOptions, challenge)) {
                PasskeyLogger.error("Passkey.AuthenticationPendingFailed");
                return csrfErrorResponse(PasskeyLogger.getMessage("Passkey.OperationStateUpdateFailed"));
            }
            if (!updatePasskeyState(csrfToken, state, challengeStore)) {
                PasskeyLogger.error("Passkey.StateUpdateFailed");
                return csrfErrorResponse(PasskeyLogger.getMessage("Passkey.OperationStateUpdateFailed"));
            }

        }

        return authOptions;
    }

    /**
     * Non-string values are turned into strings with toString. An empty string counts as absent
     * and gives the default, but a blank "  " is kept.
     */
    private String getStringParam(Struct struct, String key, String defaultValue) {
        Object value = struct.get(key);
        if (value == null) return defaultValue;
        String strValue = value.toString();
        return strValue.isEmpty() ? defaultValue : strValue;
    }

    /**
     * Numbers are truncated (12.7 gives 12); strings are parsed, so "5000" gives 5000 and "5s"
     * gives the default.
     */
    private long getLongParam(Struct struct, String key, long defaultValue) {
        Object value = struct.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Accepts true, yes and 1 or false, no and 0, ignoring case. For example "YES" gives true, and
     * "maybe" gives the default.
     */
    private boolean getBooleanParam(Struct struct, String key, boolean defaultValue) {
        Object value = struct.get(key);
        if (value == null) return defaultValue;
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String strValue = value.toString().toLowerCase();
        if ("true".equals(strValue) || "yes".equals(strValue) || "1".equals(strValue)) {
            return true;
        } else if ("false".equals(strValue) || "no".equals(strValue) || "0".equals(strValue)) {
            return false;
        }
        return defaultValue;
    }

    @Override
    public Struct validateAssertionSignature(Struct assertionResponse, String publicKeyBase64) {
        return validateAssertionSignature(assertionResponse, publicKeyBase64, false, null);
    }

    @Override
    @Deprecated
    public Struct validateAssertionSignature(Struct assertionResponse, String publicKeyBase64,
                                             boolean userVerificationRequired, Long storedSignCount) {
        return validateAssertionSignature(assertionResponse, publicKeyBase64, userVerificationRequired,
                storedSignCount, null, null);
    }

    @Override
    @Deprecated
    public Struct validateAssertionSignature(Struct assertionResponse, String publicKeyBase64,
                                             boolean userVerificationRequired, Long storedSignCount,
                                             String expectedRpId, String expectedChallenge) {
        return validateAssertionInternal(assertionResponse, publicKeyBase64, userVerificationRequired,
                storedSignCount, expectedRpId, expectedChallenge, null, false);
    }

    @Override
    public Struct validateAssertionSignature(Struct assertionResponse, String publicKeyBase64,
                                             boolean userVerificationRequired, Long storedSignCount,
                                             String expectedRpId, String expectedChallenge,
                                             String expectedOrigin) {
        // Only this overload checks the origin; a blank expectedOrigin fails instead of skipping
        // the check.
        return validateAssertionInternal(assertionResponse, publicKeyBase64, userVerificationRequired,
                storedSignCount, expectedRpId, expectedChallenge, expectedOrigin, true);
    }

    /**
     * Checks run in a fixed order: presence of inputs, authData length, rpId hash, client data
     * type, origin if asked, challenge, flags, sign count, then the signature. The first failure
     * returns success false with a message, and exceptions are caught into the same shape.
     */
    private Struct validateAssertionInternal(Struct assertionResponse, String publicKeyBase64,
                                             boolean userVerificationRequired, Long storedSignCount,
                                             String expectedRpId, String expectedChallenge,
                                             String expectedOrigin, boolean verifyOrigin) {
        Struct result = new Struct();
        result.put("success", false);
        result.put("message", "");

        try {
            if (assertionResponse == null) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AssertionResponseNull"));
                PasskeyLogger.warn("Passkey.AssertionResponseNullLog");
                return result;
            }

            // The fields must be Strings; any other type throws ClassCastException, which the
            // catch below reports as a validation error.
            String authenticatorDataBase64 = (String) assertionResponse.get("authenticatorData");
            String clientDataJSONBase64 = (String) assertionResponse.get("clientDataJSON");
            String signatureBase64 = (String) assertionResponse.get("signature");

            if (authenticatorDataBase64 == null || authenticatorDataBase64.isEmpty()) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AssertionMissingAuthData"));
                PasskeyLogger.warn("Passkey.AssertionMissingAuthDataLog");
                return result;
            }
            if (clientDataJSONBase64 == null || clientDataJSONBase64.isEmpty()) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AssertionMissingClientData"));
                PasskeyLogger.warn("Passkey.AssertionMissingClientDataLog");
                return result;
            }
            if (signatureBase64 == null || signatureBase64.isEmpty()) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AssertionMissingSignature"));
                PasskeyLogger.warn("Passkey.AssertionMissingSignatureLog");
                return result;
            }
            if (publicKeyBase64 == null || publicKeyBase64.isEmpty()) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AssertionMissingPublicKey"));
                PasskeyLogger.warn("Passkey.AssertionMissingPublicKeyLog");
                return result;
            }

            // All four inputs are decoded as base64url, including the stored public key.
            byte[] authenticatorData = Base64Encoder.decodeUrl(authenticatorDataBase64);
            byte[] clientDataJSON = Base64Encoder.decodeUrl(clientDataJSONBase64);
            byte[] signature = Base64Encoder.decodeUrl(signatureBase64);
            byte[] publicKeyBytes = Base64Encoder.decodeUrl(publicKeyBase64);

            // 37 bytes are needed to read the rpId hash, flags and sign count at fixed offsets 0,
            // 32 and 33 to 36.
            if (authenticatorData.length < 37) {
                result.put("message", PasskeyLogger.getMessage("Passkey.AssertionAuthDataTooShort"));
                PasskeyLogger.warn("Passkey.AssertionAuthDataTooShortLog");
                return result;
            }

            // The rpId must come from the caller's stored data; no value from the response is used
            // for it.
            String rpId = expectedRpId;
            if (rpId == null || rpId.isEmpty()) {
                result.put("message", PasskeyLogger.getMessage("Passkey.ExpectedRpIdRequired"));
                PasskeyLogger.warn("Passkey.AssertionValidationFailed", "server-stored rpId missing");
                return result;
            }
            byte[] rpIdHash = Arrays.copyOfRange(authenticatorData, 0, 32);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] expectedRpIdHash = sha256.digest(rpId.getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(rpIdHash, expectedRpIdHash)) {
                result.put("message", PasskeyLogger.getMessage("Passkey.RpIdHashMismatch"));
                PasskeyLogger.warn("Passkey.AssertionValidationFailed", "rpIdHash mismatch");
                return result;
            }

            // type must be exactly "webauthn.get"; client data from a registration
            // ("webauthn.create") fails here.
            if (!"webauthn.get".equals(extractStringFieldFromClientData(clientDataJSON, "type"))) {
                result.put("message", PasskeyLogger.getMessage("Passkey.ClientDataTypeInvalid"));
                PasskeyLogger.warn("Passkey.AssertionValidationFailed", "clientData type is not get");
                return result;
            }

            if (verifyOrigin) {
                if (expectedOrigin == null || expectedOrigin.trim().isEmpty()) {
                    result.put("message", PasskeyLogger.getMessage("Passkey.ExpectedOriginRequired"));
                    PasskeyLogger.warn("Passkey.AssertionValidationFailed", "expected origin missing");
                    return result;
                }
                String actualOrigin = extractStringFieldFromClientData(clientDataJSON, "origin");
                // Both sides are trimmed and compared ignoring case.
                if (actualOrigin == null || !actualOrigin.trim().equalsIgnoreCase(expectedOrigin.trim())) {
                    result.put("message", PasskeyLogger.getMessage("Passkey.OriginMismatch"));
                    PasskeyLogger.warn("Passkey.AssertionValidationFailed", "origin mismatch");
                    return result;
                }
            }

            if (expectedChallenge == null || expectedChallenge.isEmpty()) {
                result.put("message", PasskeyLogger.getMessage("Passkey.ExpectedChallengeRequired"));
                PasskeyLogger.warn("Passkey.AssertionValidationFailed", "server-stored challenge missing");
                return result;
            }
            // The challenge is compared as text, so expectedChallenge must be in the same
            // base64url form the options carried.
            String actualChallenge = extractStringFieldFromClientData(clientDataJSON, "challenge");
            if (actualChallenge == null || actualChallenge.isEmpty()) {
                result.put("message", PasskeyLogger.getMessage("Passkey.ChallengeRequiredForAuth"));
                PasskeyLogger.warn("Passkey.AssertionValidationFailed", "challenge missing in clientDataJSON");
                return result;
            }
            // Compares the UTF-8 bytes with MessageDigest.isEqual rather than String.equals.
            if (!constantTimeEquals(actualChallenge, expectedChallenge)) {
                result.put("message", PasskeyLogger.getMessage("Passkey.ChallengeMismatch"));
                PasskeyLogger.warn("Passkey.AssertionValidationFailed", "challenge mismatch");
                return result;
            }

            // Same flag bits as in attestation: 0x01 user present and 0x04 user verified.
            byte flags = authenticatorData[32];
            if ((flags & 0x01) == 0) {
                result.put("message", PasskeyLogger.getMessage("Passkey.UserPresentFlagNotSet"));
                PasskeyLogger.warn("Passkey.AssertionValidationFailed", "User Present flag not set");
                return result;
            }
            if (userVerificationRequired && (flags & 0x04) == 0) {
                result.put("message", PasskeyLogger.getMessage("Passkey.UserVerifiedFlagNotSet"));
                PasskeyLogger.warn("Passkey.AssertionValidationFailed", "User Verified flag not set");
                return result;
            }

            if (storedSignCount != null) {
                // The sign count is big-endian in bytes 33 to 36; for example 00 00 01 2C gives
                // 300.
                long currentSignCount = ((long)(authenticatorData[33] & 0xff) << 24) |
                                       ((long)(authenticatorData[34] & 0xff) << 16) |
                                       ((long)(authenticatorData[35] & 0xff) << 8) |
                                       (authenticatorData[36] & 0xff);
                // The count must rise strictly: stored 5 with current 5 fails and current 6
                // passes. Both being zero is also accepted.
                boolean counterOk = currentSignCount > storedSignCount
                        || (storedSignCount == 0 && currentSignCount == 0);
                if (!counterOk) {
                    result.put("message", PasskeyLogger.getMessage("Passkey.SignCountNotIncreasing"));
                    PasskeyLogger.warn("Passkey.AssertionValidationFailed", "sign count did not increase");
                    return result;
                }
                // Set before the signature check, so a failed result can still carry signCount;
                // callers should look at success first.
                result.put("signCount", currentSignCount);
            }

            // digest() resets the instance after the rpId hash, so the same MessageDigest can be
            // reused for the client data hash.
            byte[] clientDataHash = sha256.digest(clientDataJSON);
            byte[] signedData = new byte[authenticatorData.length + clientDataHash.length];
            System.arraycopy(authenticatorData, 0, signedData, 0, authenticatorData.length);
            System.arraycopy(clientDataHash, 0, signedData, authenticatorData.length, clientDataHash.length);

            // The algorithm is taken from the stored public key, not from anything in the
            // response.
            int coseAlg = getCoseAlgorithm(publicKeyBytes);
            boolean verified = false;
            if (coseAlg == COSE_ALG_ES256) {
                verified = verifyES256Signature(publicKeyBytes, signedData, signature);
            } else if (coseAlg == COSE_ALG_RS256) {
                verified = verifyRS256Signature(publicKeyBytes, signedData, signature);
            } else if (coseAlg == COSE_ALG_EDDSA) {
                verified = verifyEdDSASignature(publicKeyBytes, signedData, signature);
            } else {
                result.put("message", PasskeyLogger.getMessage("Passkey.UnsupportedCoseAlgorithm", String.valueOf(coseAlg)));
                PasskeyLogger.warn("Passkey.AssertionValidationFailed", "Unsupported COSE algorithm: " + coseAlg);
                return result;
            }

            // Only a verified signature sets success; every earlier check has already returned on
            // failure.
            if (verified) {
                result.put("success", true);
                result.put("message", PasskeyLogger.getMessage("Passkey.SignatureVerified"));
                PasskeyLogger.debug("Passkey.AssertionValidated");
            } else {
                result.put("message", PasskeyLogger.getMessage("Passkey.SignatureVerificationFailed"));
                PasskeyLogger.warn("Passkey.AssertionSignatureFailed");
            }

        } catch (Exception e) {
            // Decode errors and key or signature exceptions become a failed result with the
            // exception message.
            result.put("message", PasskeyLogger.getMessage("Passkey.AssertionValidationError", e.getMessage()));
            PasskeyLogger.error("Passkey.AssertionValidationFailed", e, new Object[]{e.getMessage()});
        }

        return result;
    }

    /**
     * Parses clientDataJSON with Jackson and returns a top-level field only when it is a non-empty
     * JSON string. Absent fields, numbers, objects, empty strings and malformed JSON all give
     * null.
     */
    private static String extractStringFieldFromClientData(byte[] clientDataJSON, String field) {
        if (clientDataJSON == null || clientDataJSON.length == 0) {
            return null;
        }
        try {
            String json = new String(clientDataJSON, StandardCharsets.UTF_8);
            JsonNode node = JSON_MAPPER.readTree(json);
            if (node == null) {
                return null;
            }
            JsonNode valueNode = node.get(field);
            if (valueNode == null || !valueNode.isTextual()) {
                return null;
            }
            String value = valueNode.asText();
            return (value != null && !value.isEmpty()) ? value : null;
        } catch (Exception e) {
            // A parse failure is logged and treated as a missing field, so the caller reports the
            // field as wrong rather than throwing.
            PasskeyLogger.warn("Passkey.AssertionValidationFailed", "Could not parse clientDataJSON");
            return null;
        }
    }

    /**
     * Null on either side gives false. Otherwise it compares the UTF-8 bytes with
     * MessageDigest.isEqual.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
        byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(aBytes, bBytes);
    }

    // Reads COSE key parameter 3 (alg); falls back to ES256.
    private int getCoseAlgorithm(byte[] coseKey) {
        // Empty or null key bytes, a top level that is not a map, a missing parameter 3 and decode
        // exceptions all give ES256.
        if (coseKey == null || coseKey.length == 0) {
            return COSE_ALG_ES256;
        }
        try {
            Object raw = parseCborAt(coseKey, new int[]{0});
            if (!(raw instanceof Map)) {
                return COSE_ALG_ES256;
            }
            @SuppressWarnings("unchecked")
            Map<Object, Object> map = (Map<Object, Object>) raw;
            // The Integer 3 is turned into Long 3 by cborMapKey so that it matches the decoder's
            // keys.
            Integer alg = getCborMapInt(map, 3);
            return alg != null ? alg : COSE_ALG_ES256;
        } catch (Exception e) {
            PasskeyLogger.warn("Passkey.AssertionValidationFailed", "Could not read COSE alg: " + e.getMessage());
            return COSE_ALG_ES256;
        }
    }

    private boolean verifyES256Signature(byte[] cosePublicKey, byte[] signedData, byte[] signature) throws Exception {
        // parseCOSEPublicKey returns null unless both coordinates are found at 32 bytes, and then
        // this returns false rather than throwing.
        ECPoint point = parseCOSEPublicKey(cosePublicKey);
        if (point == null) {
            PasskeyLogger.warn("Passkey.PublicKeyParseFailed");
            return false;
        }

        // The P-256 curve parameters are resolved through AlgorithmParameters on each call.
        ECGenParameterSpec ecGenSpec = new ECGenParameterSpec("secp256r1");
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(ecGenSpec);
        ECParameterSpec ecSpec = params.getParameterSpec(ECParameterSpec.class);

        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(point, ecSpec);
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);

        // A 64-byte signature is taken as raw r||s and converted to DER; any other length is
        // passed to the verifier unchanged as DER.
        byte[] derSignature = signature;
        if (signature.length == 64) {
            derSignature = rawToDerSignature(signature);
        }

        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(signedData);
        return verifier.verify(derSignature);
    }

    private boolean verifyRS256Signature(byte[] cosePublicKey, byte[] signedData, byte[] signature) throws Exception {
        // Returns false when the key is not a CBOR map or lacks non-empty modulus and exponent
        // strings; crypto exceptions propagate to the caller's catch.
        Object raw = parseCborAt(cosePublicKey, new int[]{0});
        if (!(raw instanceof Map)) {
            PasskeyLogger.warn("Passkey.PublicKeyParseFailed");
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<Object, Object> map = (Map<Object, Object>) raw;
        // In a COSE RSA key, the modulus is under -1 and the exponent under -2.
        byte[] nBytes = getCborMapByteString(map, -1);
        byte[] eBytes = getCborMapByteString(map, -2);
        if (nBytes == null || eBytes == null || nBytes.length == 0 || eBytes.length == 0) {
            PasskeyLogger.warn("Passkey.PublicKeyParseFailed");
            return false;
        }
        // Signum 1 reads the bytes as unsigned, so a modulus whose top bit is set is not taken as
        // negative.
        BigInteger n = new BigInteger(1, nBytes);
        BigInteger e = new BigInteger(1, eBytes);
        RSAPublicKeySpec spec = new RSAPublicKeySpec(n, e);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PublicKey publicKey = kf.generatePublic(spec);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(signedData);
        return verifier.verify(signature);
    }

    private boolean verifyEdDSASignature(byte[] cosePublicKey, byte[] signedData, byte[] signature) throws Exception {
        Object raw = parseCborAt(cosePublicKey, new int[]{0});
        if (!(raw instanceof Map)) {
            PasskeyLogger.warn("Passkey.PublicKeyParseFailed");
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<Object, Object> map = (Map<Object, Object>) raw;
        // In an OKP key, the public key is under -2 and must be exactly 32 bytes.
        byte[] keyBytes = getCborMapByteString(map, -2);
        if (keyBytes == null || keyBytes.length != 32) {
            PasskeyLogger.warn("Passkey.PublicKeyParseFailed");
            return false;
        }
        // A 64-byte signature length is checked up front; other lengths return false without
        // calling the verifier.
        if (signature == null || signature.length != 64) {
            PasskeyLogger.warn("Passkey.AssertionValidationFailed", "EdDSA signature must be 64 bytes");
            return false;
        }
        try {
            // Ed25519 key is little-endian y with the x sign in the top bit of the last byte.
            byte[] le = keyBytes.clone();
            // For example, a last byte of 0x85 gives xOdd true and becomes 0x05. The array is then
            // reversed so BigInteger reads y big-endian.
            boolean xOdd = (le[31] & 0x80) != 0;
            le[31] = (byte)(le[31] & 0x7f);
            byte[] be = new byte[32];
            for (int i = 0; i < 32; i++) {
                be[i] = le[31 - i];
            }
            // EdECPoint takes the x parity and the big-endian y, which KeyFactory turns into an
            // Ed25519 public key.
            EdECPoint point = new EdECPoint(xOdd, new BigInteger(1, be));
            KeyFactory kf = KeyFactory.getInstance("Ed25519");
            PublicKey publicKey = kf.generatePublic(new EdECPublicKeySpec(
                    NamedParameterSpec.ED25519, point));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(signedData);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            PasskeyLogger.warn("Passkey.AssertionValidationFailed", "Ed25519 verification failed: " + e.getMessage());
            return false;
        }
    }

    // Scans the COSE key bytes for the x (-2) and y (-3) coordinate entries.
    private ECPoint parseCOSEPublicKey(byte[] coseKey) {
        try {
            byte[] xBytes = null;
            byte[] yBytes = null;

            int i = 0;
            // Walks the key byte by byte. It takes 0x21 or 0x38 0x01 (key -2) as the x label and
            // 0x22 or 0x38 0x02 (key -3) as the y label, then reads the byte string that follows.
            // On a match the cursor jumps past the string. For example 0x21 0x58 0x20 reads a
            // 32-byte x starting three bytes after the label.
            while (i < coseKey.length - 1) {
                if (coseKey[i] == 0x21 || (coseKey[i] == 0x38 && i + 1 < coseKey.length && coseKey[i + 1] == 0x01)) {
                    int offset = coseKey[i] == 0x21 ? 1 : 2;
                    if (i + offset < coseKey.length) {
                        int[] result = readCBORByteString(coseKey, i + offset);
                        if (result != null) {
                            xBytes = new byte[result[1]];
                            System.arraycopy(coseKey, result[0], xBytes, 0, result[1]);
                            i = result[0] + result[1];
                            continue;
                        }
                    }
                } else if (coseKey[i] == 0x22 || (coseKey[i] == 0x38 && i + 1 < coseKey.length && coseKey[i + 1] == 0x02)) {
                    int offset = coseKey[i] == 0x22 ? 1 : 2;
                    if (i + offset < coseKey.length) {
                        int[] result = readCBORByteString(coseKey, i + offset);
                        if (result != null) {
                            yBytes = new byte[result[1]];
                            System.arraycopy(coseKey, result[0], yBytes, 0, result[1]);
                            i = result[0] + result[1];
                            continue;
                        }
                    }
                }
                i++;
            }

            // Both coordinates must be exactly 32 bytes; otherwise null is returned and
            // verifyES256Signature returns false.
            if (xBytes == null || yBytes == null || xBytes.length != 32 || yBytes.length != 32) {
                PasskeyLogger.warn("Passkey.PublicKeyCoordinatesFailed");
                return null;
            }

            BigInteger x = new BigInteger(1, xBytes);
            BigInteger y = new BigInteger(1, yBytes);

            return new ECPoint(x, y);

        } catch (Exception e) {
            // Any exception while scanning is logged and gives null.
            PasskeyLogger.error("Passkey.PublicKeyParseError", e, new Object[0]);
            return null;
        }
    }

    // Returns {dataOffset, length} of a CBOR byte string, or null.
    private int[] readCBORByteString(byte[] data, int offset) {
        // Only inline, one-byte and two-byte lengths are handled; for example 0x58 0x20 gives
        // length 32 with data at offset + 2.
        if (offset >= data.length) return null;

        int type = (data[offset] & 0xFF) >> 5;
        if (type != 2) return null;

        int additional = data[offset] & 0x1F;
        int length;
        int dataOffset;

        if (additional < 24) {
            length = additional;
            dataOffset = offset + 1;
        } else if (additional == 24) {
            if (offset + 1 >= data.length) return null;
            length = data[offset + 1] & 0xFF;
            dataOffset = offset + 2;
        } else if (additional == 25) {
            if (offset + 2 >= data.length) return null;
            length = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
            dataOffset = offset + 3;
        } else {
            return null;
        }

        // Returns null when the claimed length runs past the end, so the scan moves on by one byte
        // instead.
        if (dataOffset + length > data.length) return null;
        return new int[]{dataOffset, length};
    }

    // Converts a raw r||s ECDSA signature into ASN.1 DER form.
    private byte[] rawToDerSignature(byte[] rawSignature) {
        if (rawSignature.length != 64) {
            throw new IllegalArgumentException(PasskeyLogger.getMessage("Passkey.SignatureInvalidLength"));
        }

        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(rawSignature, 0, r, 0, 32);
        System.arraycopy(rawSignature, 32, s, 0, 32);

        BigInteger rInt = new BigInteger(1, r);
        BigInteger sInt = new BigInteger(1, s);

        // toByteArray drops leading zeros and adds a zero byte when the top bit is set, which
        // keeps each DER INTEGER positive. An r starting with 0x80 becomes 33 bytes.
        byte[] rBytes = rInt.toByteArray();
        byte[] sBytes = sInt.toByteArray();

        int rLen = rBytes.length;
        int sLen = sBytes.length;
        // For example, rLen 33 and sLen 32 give totalLen 2 + 33 + 2 + 32 = 69 and a 71-byte array.
        // The largest case, 33 and 33, gives 70, which still fits the one-byte length.
        int totalLen = 2 + rLen + 2 + sLen;

        byte[] der = new byte[2 + totalLen];
        int idx = 0;

        der[idx++] = 0x30;
        der[idx++] = (byte) totalLen;

        der[idx++] = 0x02;
        der[idx++] = (byte) rLen;
        System.arraycopy(rBytes, 0, der, idx, rLen);
        idx += rLen;

        der[idx++] = 0x02;
        der[idx++] = (byte) sLen;
        System.arraycopy(sBytes, 0, der, idx, sLen);

        return der;
    }

    @Override
    public void release() {
        // Only logs; the service holds nothing to release.
        PasskeyLogger.info("Passkey.ResourcesReleased");
    }

    @Override
    public StoredChallengeData getChallenge(String challenge) {
        // Uses the memory store, matching the challenges stored by the username overload of
        // generateAuthenticationOptions.
        return getChallenge(challenge, ChallengeStoreType.MEMORY.getValue());
    }

    @Override
    public StoredChallengeData getChallenge(String challenge, String storeType) {
        // An empty or null key returns null without touching the cache.
        if (challenge == null || challenge.isEmpty()) {
            PasskeyLogger.warn("Passkey.ChallengeKeyEmpty");
            return null;
        }

        // Passes the configured TTL along with the key and store type; null means the helper
        // returned nothing.
        StoredChallengeData result = PasskeyCacheHelper.getChallenge(challenge, storeType, getChallengeTtlSeconds());

        if (result != null) {
            PasskeyLogger.debug("Passkey.ChallengeRetrieved", storeType);
        } else {
            PasskeyLogger.warn("Passkey.ChallengeNotFound");
        }
        return result;
    }

    @Override
    public boolean removeChallenge(String challenge) {
        // Uses the memory store by default, like the one-argument getChallenge.
        return removeChallenge(challenge, ChallengeStoreType.MEMORY.getValue());
    }

    @Override
    public boolean removeChallenge(String challenge, String storeType) {
        // An empty or null key returns false without touching the cache.
        if (challenge == null || challenge.isEmpty()) {
            PasskeyLogger.warn("Passkey.ChallengeKeyEmpty");
            return false;
        }

        boolean removed = PasskeyCacheHelper.removeChallenge(challenge, storeType);
        if (removed) {
            PasskeyLogger.debug("Passkey.ChallengeRemoved", storeType);
        }
        return removed;
    }

    @Deprecated
    public StoredChallengeData getAndRemoveChallenge(String challenge) {
        return getAndRemoveChallenge(challenge, ChallengeStoreType.MEMORY.getValue());
    }

    @Deprecated
    public StoredChallengeData getAndRemoveChallenge(String challenge, String storeType) {
        if (challenge == null || challenge.isEmpty()) {
            PasskeyLogger.warn("Passkey.ChallengeKeyEmpty");
            return null;
        }

        // A single helper call both fetches and removes the entry, using the configured TTL.
        StoredChallengeData result = PasskeyCacheHelper.getAndRemoveChallenge(challenge, storeType, getChallengeTtlSeconds());

        if (result != null) {
            PasskeyLogger.debug("Passkey.ChallengeRetrieved", storeType);
        } else {
            PasskeyLogger.warn("Passkey.ChallengeNotFound");
        }
        return result;
    }

    private static String getIdentifier(StoredChallengeData stored) {
        if (stored.originalRegistrationOptions != null) {
            return "user: " + stored.originalRegistrationOptions.getUsername();
        }
        return "authentication";
    }

    /**
     * Fills CHALLENGE_LENGTH bytes from the shared SecureRandom on each call.
     */
    private byte[] generateChallenge() {
        byte[] challenge = new byte[CHALLENGE_LENGTH];
        SECURE_RANDOM.nextBytes(challenge);
        return challenge;
    }

    private String generateUserId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds one pubKeyCredParams entry of type public-key for a COSE algorithm id.
     */
    private Struct createPubKeyCredParam(int algorithmId) {
        Struct param = new Struct();
        param.put("type", "public-key");
        param.put("alg", algorithmId);
        return param;
    }

    /**
     * Turns standard base64 into the URL alphabet and strips trailing '=' padding; a 32-byte
     * challenge goes from 44 characters to 43. Null or empty input gives "".
     */
    private String base64UrlEncode(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }

        String base64 = Base64Encoder.encode(data);

        return base64.replace('+', '-').replace('/', '_').replaceAll("=+$", "");
    }

    /**
     * Unchecked exception, thrown for a null options Struct, a missing rpName or rpId, and wrapped
     * failures while building registration options.
     */
    public static class PasskeyServiceException extends RuntimeException {
        public PasskeyServiceException(String message) {
            super(message);
        }

        public PasskeyServiceException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
