package coldfusion.util;

import java.io.File;
import java.io.IOException;

public class Utils {

    /** The canonical file, or the absolute one when the canonical path cannot be had. */
    public static File getCanonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }
}
