/*
 * Writes twelve chunks into a usage jar in a temporary lib folder and checks that each loads back,
 * as a quoted string, at its own index.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsageLoggerTimerTest {

    @TempDir
    Path root;

    @Test
    void chunksReadBackInNumericOrder() throws Exception {
        Path lib = Files.createDirectories(root.resolve("lib"));
        // Twelve chunks give two-digit indexes, so c10 and c11 would come before c2 if the chunks
        // were read back in text order.
        String[] chunks = new String[12];
        for (int i = 0; i < chunks.length; i++) {
            chunks[i] = "c" + i;
        }
        String jar = lib.resolve("cfusion-ua.jar").toString();
        GenerateUAClass.generate(1L, chunks, lib.toString(), jar);
        String[] back = new UAClassLoad().load("", jar);
        for (int i = 0; i < chunks.length; i++) {
            assertEquals("\"c" + i + "\"", back[i]);
        }
    }
}
