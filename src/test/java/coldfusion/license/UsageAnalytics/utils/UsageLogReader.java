/*
 * Turns a usage jar's stored chunks back into the status field of each logged JSON line, keeping
 * the order of the chunks.
 */
package coldfusion.license.UsageAnalytics.utils;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/** Reads the statuses of the usage jar back, in order, as UsageHeartbeat does. */
public final class UsageLogReader {

    private UsageLogReader() {
    }

    public static List<String> statuses(String jar) {
        StringBuilder log = new StringBuilder();
        for (String c : new UAClassLoad().load("", jar)) {
            // Each chunk comes back as a quoted Java literal, so the quotes are cut and the
            // escapes undone before the chunks are joined.
            log.append(StringEscapeUtils.unescapeJava(c.substring(1, c.length() - 1)));
        }
        List<String> out = new ArrayList<>();
        // The joined text splits at any line break; each line must parse as JSON with a status, or
        // JSONObject throws.
        for (String line : log.toString().split("\\R")) {
            out.add(new JSONObject(line).getString("status"));
        }
        return out;
    }
}
