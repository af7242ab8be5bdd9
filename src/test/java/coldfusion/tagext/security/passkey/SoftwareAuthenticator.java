/*
 * Plays the authenticator side of WebAuthn for tests. The constructor makes one key pair for a
 * COSE algorithm, and coseKey encodes its public key. attestationObject and assertion build
 * authenticator data, sign it together with the SHA-256 of the client data, and encode the result.
 * A small CBOR writer handles ints, text, byte strings and maps. assertion raises a per-instance
 * sign count on each call.
 */
package coldfusion.tagext.security.passkey;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** A test authenticator built with the JDK: one key pair, its COSE key, CBOR attestation objects and assertions. */
final class SoftwareAuthenticator {

    final int coseAlg;
    private final KeyPair keys;
    private final String sigAlg;
    /**
     * Zero until the first assertion, which sends 1.
     */
    private int signCount;

    SoftwareAuthenticator(int coseAlg) throws Exception {
        this.coseAlg = coseAlg;
        KeyPairGenerator gen;
        switch (coseAlg) {
            case -7 -> { gen = KeyPairGenerator.getInstance("EC"); gen.initialize(new ECGenParameterSpec("secp256r1")); sigAlg = "SHA256withECDSA"; }
            case -257 -> { gen = KeyPairGenerator.getInstance("RSA"); gen.initialize(2048); sigAlg = "SHA256withRSA"; }
            // Any number other than -7 and -257 gives an Ed25519 key.
            default -> { gen = KeyPairGenerator.getInstance("Ed25519"); sigAlg = "Ed25519"; }
        }
        keys = gen.generateKeyPair();
    }

    static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * toByteArray is two's complement and may carry a leading zero sign byte. With length 0, only
     * that byte is dropped, so a 2048-bit modulus goes from 257 to 256 bytes. Otherwise the bytes
     * are right-aligned in a fixed array: a 33-byte coordinate loses its zero byte, and a 31-byte
     * one gains a leading zero.
     */
    private static byte[] unsigned(BigInteger v, int length) {
        byte[] b = v.toByteArray();
        if (length <= 0) {
            return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
        }
        byte[] out = new byte[length];
        int n = Math.min(b.length, length);
        System.arraycopy(b, b.length - n, out, length - n, n);
        return out;
    }

    /**
     * Builds the public key as a CBOR map with integer labels, written in insertion order. EC
     * coordinates go in as 32 fixed bytes each, and the RSA modulus and exponent go in without a
     * sign byte.
     */
    byte[] coseKey() {
        Map<Object, Object> key = new LinkedHashMap<>();
        switch (coseAlg) {
            case -7 -> {
                ECPublicKey ec = (ECPublicKey) keys.getPublic();
                key.put(1, 2); key.put(3, -7); key.put(-1, 1);
                key.put(-2, unsigned(ec.getW().getAffineX(), 32));
                key.put(-3, unsigned(ec.getW().getAffineY(), 32));
            }
            case -257 -> {
                RSAPublicKey rsa = (RSAPublicKey) keys.getPublic();
                key.put(1, 3); key.put(3, -257);
                key.put(-1, unsigned(rsa.getModulus(), 0));
                key.put(-2, unsigned(rsa.getPublicExponent(), 0));
            }
            default -> {
                byte[] x509 = keys.getPublic().getEncoded();
                key.put(1, 1); key.put(3, -8); key.put(-1, 6);
                // The raw 32-byte Ed25519 key is the tail of its X.509 encoding.
                key.put(-2, Arrays.copyOfRange(x509, x509.length - 32, x509.length));
            }
        }
        return cbor(key);
    }

    /**
     * For EC, the JDK returns a DER-encoded signature.
     */
    byte[] sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance(sigAlg);
        s.initSign(keys.getPrivate());
        s.update(data);
        return s.sign();
    }

    /**
     * Builds the JSON by concatenation, with the challenge and origin inserted verbatim rather
     * than encoded.
     */
    static byte[] clientData(String type, String challenge, String origin) {
        return ("{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"" + origin + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** An attestation object of the format (none, or packed self attestation). */
    byte[] attestationObject(String rpId, String fmt, byte[] clientDataJSON) throws Exception {
        // Lays out authenticator data in the WebAuthn order: the SHA-256 of the rpId, one flags
        // byte, a zero four-byte sign count, and sixteen zero bytes. Then come a two-byte length
        // of 4, a four-byte credential id, and the COSE key.
        ByteArrayOutputStream auth = new ByteArrayOutputStream();
        auth.write(sha256(rpId.getBytes(StandardCharsets.UTF_8)));
        auth.write(0x01 | 0x04 | 0x40);
        auth.write(new byte[4]);
        auth.write(new byte[16]);
        auth.write(new byte[] {0, 4, 1, 2, 3, 4});
        auth.write(coseKey());
        byte[] authData = auth.toByteArray();
        Map<Object, Object> stmt = new LinkedHashMap<>();
        // Packed self attestation signs authData followed by the client data hash with the
        // credential key itself. The none format leaves the statement map empty.
        if (fmt.equals("packed")) {
            stmt.put("alg", coseAlg);
            stmt.put("sig", sign(concat(authData, sha256(clientDataJSON))));
        }
        Map<Object, Object> obj = new LinkedHashMap<>();
        obj.put("fmt", fmt);
        obj.put("attStmt", stmt);
        obj.put("authData", authData);
        return cbor(obj);
    }

    /** An assertion response: the next sign count, with the user-verified flag when asked. */
    Map<String, Object> assertion(String rpId, String challenge, String origin, boolean userVerified) throws Exception {
        // The 37 bytes are 32 of rpId hash, one flags byte and the four-byte count. The flags byte
        // differs only in the bit set when the user is verified.
        byte[] authData = ByteBuffer.allocate(37).put(sha256(rpId.getBytes(StandardCharsets.UTF_8)))
                .put((byte) (userVerified ? 0x05 : 0x01)).putInt(++signCount).array();
        byte[] clientData = clientData("webauthn.get", challenge, origin);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("authenticatorData", b64(authData));
        response.put("clientDataJSON", b64(clientData));
        response.put("signature", b64(sign(concat(authData, sha256(clientData)))));
        return response;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** CBOR (RFC 8949) of ints, text, byte strings and maps. */
    static byte[] cbor(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    /**
     * Writes the CBOR head: the major type goes in the top three bits. The argument goes inline
     * when below 24, otherwise after marker 24, 25 or 26 in one, two or four big-endian bytes. For
     * example, a 37-byte string under major 2 gives 0x58 0x25.
     */
    private static void head(ByteArrayOutputStream out, int major, long n) {
        if (n < 24) {
            out.write(major << 5 | (int) n);
        } else if (n < 256) {
            out.write(major << 5 | 24); out.write((int) n);
        } else if (n < 65536) {
            out.write(major << 5 | 25); out.write((int) (n >> 8)); out.write((int) n);
        } else {
            out.write(major << 5 | 26);
            for (int s = 24; s >= 0; s -= 8) out.write((int) (n >> s));
        }
    }

    private static void write(ByteArrayOutputStream out, Object value) {
        if (value instanceof Integer i) {
            // Negative ints are encoded as -1 minus the value under major 1. So -7 becomes 6 (byte
            // 0x26), and -257 becomes 256 (0x39 0x01 0x00).
            if (i >= 0) head(out, 0, i); else head(out, 1, -1L - i);
        } else if (value instanceof String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            head(out, 3, b.length); out.writeBytes(b);
        } else if (value instanceof byte[] b) {
            head(out, 2, b.length); out.writeBytes(b);
        } else if (value instanceof Map<?, ?> m) {
            head(out, 5, m.size());
            // Entries go out in the map's iteration order, which the LinkedHashMaps here keep as
            // insertion order.
            m.forEach((k, v) -> { write(out, k); write(out, v); });
        }
    }
}
