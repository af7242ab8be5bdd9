package coldfusion.tagext;

import jakarta.servlet.jsp.tagext.BodyTagSupport;

/** Stand-in for the request engine's tag base, which this project does not rebuild: a JSP body tag. */
public abstract class GenericTag extends BodyTagSupport {
}
