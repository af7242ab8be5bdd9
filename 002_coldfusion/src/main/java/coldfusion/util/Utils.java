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

    /** The list without repeated items, in first-seen order: "A,B,A" gives "A,B". */
    public static String removeDuplicates(String list, String delimiter) {
        java.util.LinkedHashSet<String> items = new java.util.LinkedHashSet<>();
        for (String item : list.split(java.util.regex.Pattern.quote(delimiter))) {
            items.add(item.trim());
        }
        return String.join(delimiter, items);
    }
}
