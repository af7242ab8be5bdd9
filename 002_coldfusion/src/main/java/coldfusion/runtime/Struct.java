package coldfusion.runtime;

import java.util.LinkedHashMap;

/** The server's struct: names and values, in the order they were set. */
public class Struct extends LinkedHashMap<Object, Object> {
}
