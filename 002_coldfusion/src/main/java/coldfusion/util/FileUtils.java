package coldfusion.util;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes the folder and everything under it. */
    public static boolean deleteDirectoryRecusrively(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectoryRecusrively(child.getPath());
            }
        }
        return dir.delete();
    }
}
