package coldfusion.runtime;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JSONUtils {

    private JSONUtils() {
    }

    /** The JSON text as maps, lists, strings, numbers and booleans. */
    public static Object deserializeJSON(String json, boolean strictMapping) throws java.io.IOException {
        return new ObjectMapper().readValue(json, Object.class);
    }
}
