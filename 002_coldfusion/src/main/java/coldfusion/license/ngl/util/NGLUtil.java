/*
 * Static helpers for licensing: operating-system checks, reading a UTF-8 file, turning signature
 * objects into OCKeyValuePair lists, and two CRC computations done bit by bit without tables. No
 * state is kept beyond the OS name, which is read once when the class loads.
 */
package coldfusion.license.ngl.util;

import coldfusion.license.ngl.operationConfig.OperatingConfigPayloadPOJO;
import coldfusion.license.ngl.security.OCKeyValuePair;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;

public class NGLUtil {

    /**
     * The name is lowercased with the root locale so the checks do not depend on the default
     * locale; when os.name is unset, all three checks return false.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }

    /** The file's text, read as UTF-8. */
    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** The signatures of a signature object ({"signature1": ..., "signature2": ...}), in key order. */
    public static List<OCKeyValuePair> getSignatureListFromJSON(JSONObject signatures) {
        List<OCKeyValuePair> list = new ArrayList<>();
        // TreeSet orders keys as strings, so signature10 comes before signature2 when both exist.
        for (String key : new TreeSet<>(signatures.keySet())) {
            list.add(new OCKeyValuePair(key, signatures.getString(key)));
        }
        return list;
    }

    public static List<OCKeyValuePair> getSignatureListFromOperatingConfigPayload(OperatingConfigPayloadPOJO.Signatures signatures) {
        List<OCKeyValuePair> list = new ArrayList<>();
        // There are always exactly these two entries in this order; whatever the getters return,
        // null included, is passed on.
        list.add(new OCKeyValuePair("signature1", signatures.getSignature1()));
        list.add(new OCKeyValuePair("signature2", signatures.getSignature2()));
        return list;
    }

    /**
     * CRC-64/XZ (the ECMA-182 polynomial, reflected, initial value and final XOR all ones) of the
     * text's UTF-8 bytes, as an unsigned value.
     */
    public static BigInteger getCrc64(String text) {
        long crc = -1L;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF stops sign extension; without it, a UTF-8 byte of 0x80 or above
            // would flip the upper 56 bits of the CRC.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
        }
        // The standard check value holds: "123456789" gives 0x995DC9BBDF1939FA. Empty text leaves
        // crc at -1, so the result is 0. toUnsignedString keeps results above Long.MAX_VALUE
        // positive.
        return new BigInteger(Long.toUnsignedString(~crc));
    }

    /** CRC-16/ARC (polynomial 0x8005 reflected, initial value 0) of the value's 8 bytes, most significant first. */
    public static int getCrc16(long value) {
        int crc = 0;
        for (int shift = 56; shift >= 0; shift -= 8) {
            crc ^= (int) (value >>> shift) & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // The result always lies between 0 and 65535, since crc starts at 0 and 0xA001 fits in 16
        // bits; a value of 0 gives 0.
        return crc;
    }
}
