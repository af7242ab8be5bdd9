/*
 * Reports a missing tag attribute as a JspException whose message names both, and keeps the tag
 * and attribute in public fields for callers.
 */
package coldfusion.tagext.validation;

import jakarta.servlet.jsp.JspException;

/** A tag lacks an attribute it needs. */
public class RequiredAttributesException extends JspException {

    public final String tag;
    public final String attribute;

    public RequiredAttributesException(String tag, String attribute) {
        super("The tag " + tag + " requires the attribute " + attribute + ".");
        this.tag = tag;
        this.attribute = attribute;
    }
}
