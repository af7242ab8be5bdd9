package coldfusion.tagext;

import jakarta.servlet.jsp.JspException;

/** A tag failed while it wrote its output. */
public class OutputException extends JspException {

    public OutputException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
