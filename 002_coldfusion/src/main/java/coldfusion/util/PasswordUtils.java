/*
 * Encrypts and decrypts password strings with AES-GCM, keyed by a seed kept per root directory.
 * One instance is cached per root, so that root's seed file is read or created only on the first
 * call. getInstance loads or makes the seed, and addObserver hands it to each new observer. The
 * static encrypt, decrypt and re-encrypt methods take the seed as an argument, so a caller must
 * pass the seed that matches the stored text.
 */
package coldfusion.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server's password encryption. Each server root has a seed, kept in lib/seed.properties and
 * made at random on first use; a value is encrypted with AES-GCM under the SHA-256 of the seed.
 * Observers are told the seed when they register.
 */
public class PasswordUtils extends Observable {

    private static final Map<String, PasswordUtils> instances = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private final String seed;

    private PasswordUtils(String seed) {
        this.seed = seed;
    }

    public static synchronized PasswordUtils getInstance(String rootDir) {
        // Because the method is synchronized, concurrent first calls for one root share a single
        // load. A load that throws caches nothing, so the next call tries again.
        return instances.computeIfAbsent(rootDir, PasswordUtils::loadSeed);
    }

    private static PasswordUtils loadSeed(String rootDir) {
        File file = new File(rootDir, "lib" + File.separator + "seed.properties");
        Properties props = new Properties();
        try {
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            }
            // A missing file, or one without a seed key, gets 16 random bytes written as base64;
            // an existing seed is kept as it is.
            if (props.getProperty("seed") == null) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                props.setProperty("seed", Base64.getEncoder().encodeToString(bytes));
                // mkdirs creates the lib folder when the root has none yet.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    props.store(out, null);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("The password seed of " + rootDir + " cannot be read or written", e);
        }
        return new PasswordUtils(props.getProperty("seed"));
    }

    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        // The observer gets the seed at once on registering, without waiting for a change
        // notification.
        o.update(this, seed);
    }

    public static String encryptPassword(String value, String seed) {
        try {
            // A fresh random 12-byte IV on each call makes the same value encrypt differently each
            // time. The output is base64 of the IV followed by the ciphertext and its 16-byte GCM
            // tag.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, seed, iv);
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain value, or null for a null value. */
    public static String decryptPassword(String encrypted, String seed) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            // The first 12 bytes are the IV, and the rest is ciphertext plus tag. A wrong seed or
            // altered text fails the tag check and surfaces as an IllegalStateException.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, seed, java.util.Arrays.copyOf(all, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String reEncryptWithNewSeed(String encrypted, String oldSeed, String newSeed) {
        // Decrypts under the old seed, then encrypts under the new one with a new IV.
        return encryptPassword(decryptPassword(encrypted, oldSeed), newSeed);
    }

    private static Cipher cipher(int mode, String seed, byte[] iv) throws GeneralSecurityException {
        // The key is the SHA-256 of the seed's UTF-8 bytes, so it is always 32 bytes (AES-256)
        // whatever the seed's length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
