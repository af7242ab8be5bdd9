/*
 * Computes a SHA-256 digest of a string's UTF-8 bytes as lowercase hex.
 */
package coldfusion.license.UsageAnalytics.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashedValue {

    public static String getSHA256(String toHash) throws NoSuchAlgorithmException
    {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(toHash.getBytes(StandardCharsets.UTF_8));
        byte[] digest = messageDigest.digest();
        // BigInteger(1, ...) reads the digest as positive, and %064x pads to 64 digits so leading
        // zero bytes are kept.
        String hashedVal = String.format("%064x", new BigInteger(1, digest));
        return hashedVal;
    }
}
