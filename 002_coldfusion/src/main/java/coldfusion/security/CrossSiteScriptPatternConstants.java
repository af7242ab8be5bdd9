package coldfusion.security;

import java.util.Set;

/**
 * Constants class for centralized cross-site scripting regex patterns. Provides consistent security patterns for detecting
 * potentially dangerous content in user inputs.
 */
public final class CrossSiteScriptPatternConstants {

    // Invalid HTML Tags Pattern - detects dangerous HTML elements
    public static final String PATTERN_INVALID_TAGS =
            "<\\s*(script|noscript|object|embed|applet|iframe|frame|frameset|"
                    + "form|input|textarea|select|button|fieldset|label|"
                    + "link|style|img|audio|video|source|track|"
                    + "meta|title|base|head|body|html|"
                    + "canvas|svg|math|details|summary|dialog|template)";

    /**
     * Keeps the "<", so "<script src=x>" becomes "<InvalidTag src=x>".
     */
    public static final String REPLACEMENT_INVALID_TAGS = "<InvalidTag";

    // JavaScript Protocol & Data URI Pattern - detects javascript:, vbscript:, data:text/html
    // Allows whitespace and control characters (tab, newline, carriage return, null bytes) between
    // "java" and "script", as in "java\tscript:"
    public static final String PATTERN_JAVASCRIPT_PROTOCOL = "(java[\\s\\x00-\\x20]*script\\s*:|vbscript\\s*:|data\\s*:\\s*text\\s*/\\s*html)";

    /**
     * Replaces the whole match including the colon, so "javascript:x" becomes "InvalidProtocol:x".
     */
    public static final String REPLACEMENT_JAVASCRIPT_PROTOCOL = "InvalidProtocol:";

    // Dangerous JavaScript Functions Pattern - detects dangerous JS functions
    public static final String PATTERN_INVALID_JS_FUNCTIONS = "(alert|confirm|prompt|eval|setTimeout|setInterval|"
            + "Function|execScript|navigate|open)\\s*\\(";

    /**
     * Keeps the "(", so "eval(x)" becomes "InvalidJSFunction(x)" with balanced parentheses.
     */
    public static final String REPLACEMENT_INVALID_JS_FUNCTIONS = "InvalidJSFunction(";

    // Event Handlers Pattern - detects and replaces event handler attributes
    public static final String PATTERN_INVALID_EVENT_HANDLERS = "\\bon[a-z]+\\s*=";

    /**
     * The "=" is consumed, so onclick="x" becomes InvalidEventHandler"x".
     */
    public static final String REPLACEMENT_INVALID_EVENT_HANDLERS = "InvalidEventHandler";

    /**
     * Name of the property that controls merging with the default patterns.
     */
    public static final String MERGE_DEFAULTS_PROPERTY = "coldfusion.scriptprotect.mergedefaults";

    // Earlier, narrower versions of the patterns above.
    public static final Set<String> SUPERSEDED_PATTERNS = Set.of(
            "<\\s*(object|embed|script|applet|meta)",
            "<\\s*(object|embed|script|applet|meta|iframe)",
            "javascript\\s*:",
            "(on(click|load|mouseover|mouseout|submit|change|focus|blur|keypress|keydown|keyup|"
                    + "resize|scroll|dblclick|contextmenu|dragstart|drop|wheel|"
                    + "touchstart|touchend|pointerdown|error|abort|beforeunload|hashchange|message|popstate|"
                    + "animationend|canplay|ended|timeupdate|volumechange|waiting))\\s*=",
            "on[a-z]+\\s*=");

    /**
     * Constants only, so no instances.
     */
    private CrossSiteScriptPatternConstants() {
    }
}
