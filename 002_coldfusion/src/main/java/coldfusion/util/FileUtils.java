/*
 * Helpers for files by path: a depth-first delete that empties a folder before removing it, and a
 * copy that overwrites its target.
 */
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes the folder and everything under it. */
    public static boolean deleteDirectoryRecusrively(String path) {
        File dir = new File(path);
        // listFiles gives null for a plain file or an unreadable folder, so such a path is simply
        // deleted. Only the top-level delete decides the result.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectoryRecusrively(child.getPath());
            }
        }
        return dir.delete();
    }

    /** Copies the file, replacing the target. */
    public static void copy(String from, String to) throws IOException {
        Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
    }
}
