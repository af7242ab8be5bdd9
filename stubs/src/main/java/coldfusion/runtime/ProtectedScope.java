package coldfusion.runtime;

import java.util.HashMap;

/**
 * Stand-in for the request engine's protected scopes (the server scope and its "coldfusion"
 * struct), which this project does not rebuild: values by name.
 */
public class ProtectedScope extends HashMap<String, Object> {
}
