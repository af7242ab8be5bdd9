/*
 * Static helpers for URL-safe Base64 encoding and decoding, and for message digests of UTF-8 text
 * rendered as uppercase hex or as unpadded URL-safe Base64.
 */
package coldfusion.license.ngl.security;

import coldfusion.license.ngl.util.NGLLogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

public class EncoderDecoder {

    public static final String SHA_256 = "SHA-256";
    public static final String SHA_512 = "SHA-512";

    /**
     * For example, "a" becomes "YQ", since the padding that would make it "YQ==" is dropped.
     */
    public static String encodeWithoutPadding(String text) {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        final byte[] encodedBytes = Base64.getUrlEncoder().withoutPadding().encode(bytes);
        return new String(encodedBytes, StandardCharsets.UTF_8);
    }

    public static String decode(String encodedPayload) {
        // The decoded bytes are turned into text with the platform default charset, not UTF-8.
        return new String(decodeToBytes(encodedPayload));
    }
    
    public static byte[] decodeToBytes(String encodedPayload) {
        return Base64.getUrlDecoder().decode(encodedPayload);
    }
    /**
     *
     * SHA-256 hashing for activation relationship profile hash
     *
     * @param input
     * @return hash of the input string
     */
    public static String computeSHA256Hash(String input) {
        return computeHash(input, SHA_256);
    }

    public static String computeHash(String input, String algo) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algo);
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // Uppercase hex, two characters per byte, so a SHA-256 hash is 64 characters long; if
            // the algorithm is unknown, the error is logged and the input itself is returned.
            return HexFormat.of().withUpperCase().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            NGLLogUtil.logError(e);
            return input;
        }
    }

    /**
     * Unlike computeHash, an unknown algorithm yields null; a 32-byte SHA-256 hash becomes 43
     * characters without padding.
     */
    public static String generateBase64UrlEncodedHashString(String input, String algorithm) {
        try {
            byte[] hashBytes = getHash(input, algorithm);
            return getBase64UrlEncodedStringFromHashBytes(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            NGLLogUtil.logError(e);
            return null;
        }
    }

    private static byte[] getHash(String input, String algorithm) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance(algorithm);
        final byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        return hashBytes;
    }

    private static String getBase64UrlEncodedStringFromHashBytes(byte[] hashBytes) {
        String base64Encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(hashBytes);
        return base64Encoded;
    }



}
