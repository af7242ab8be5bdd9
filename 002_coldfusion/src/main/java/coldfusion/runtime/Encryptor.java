package coldfusion.runtime;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encryption of the values kept in the server's settings files. */
public final class Encryptor {

    private Encryptor() {
    }

    /** A triple-DES key (base64) made from the seed. */
    public static String generate3DesKey(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 24));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text encrypted with the base64 key under algorithm, as base64. */
    public static String encrypt(String text, String key, String algorithm) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key, algorithm).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new InvalidParamsForEncryptionException(e);
        }
    }

    /** The text of a value encrypt made; a value it did not make throws InvalidParamsForEncryptionException. */
    public static String decrypt(String encrypted, String key, String algorithm) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key, algorithm).doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new InvalidParamsForEncryptionException(e);
        }
    }

    private static Cipher cipher(int mode, String key, String algorithm) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), algorithm));
        return cipher;
    }

    public static class InvalidParamsForEncryptionException extends RuntimeException {
        InvalidParamsForEncryptionException(Throwable cause) {
            super(cause);
        }
    }
}
