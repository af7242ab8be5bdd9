package coldfusion.util;

import java.util.HashMap;

/** An unsynchronized hashtable that takes null values, for settings built and read on one thread. */
public class FastHashtable extends HashMap<Object, Object> {
}
