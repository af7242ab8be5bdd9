package coldfusion.tagext;

import coldfusion.filter.FusionContext;

import jakarta.servlet.jsp.tagext.BodyTagSupport;

/** Stand-in for the request engine's tag base, which this project does not rebuild: a JSP body tag. */
public abstract class GenericTag extends BodyTagSupport {

    /** The request's context, from the start of the tag. */
    protected FusionContext fContext;

    /** Joins the tag to the request's context, whose page context is this page's. */
    protected void onTagStart() {
        fContext = FusionContext.getCurrent();
        fContext.pageContext = pageContext;
    }

    protected void onTagEnd() {
        fContext = null;
    }
}
