/*
 * Reads a whole file into a string in one call.
 */
package coldfusion.tagext.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

    /** The file's text in charset, UTF-8 when charset is null. */
    public static String readFile(String path, String charset) {
        try {
            // Charset.forName throws for an unknown or illegal charset name, while a null charset
            // falls back to UTF-8.
            return new String(Files.readAllBytes(Paths.get(path)), charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
