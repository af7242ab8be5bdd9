/*
 * Turns a REST method's failure into a 500 HTML page that shows the cause's message, escaped. A
 * null message shows as the text null.
 */
package coldfusion.runtime;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/** A REST method's failure shown as an HTML page, with status 500. */
public class CFRestHTTPException extends WebApplicationException {

    public CFRestHTTPException(Throwable cause) {
        super(cause, Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.TEXT_HTML_TYPE)
                .entity("<html><body><h1>Error</h1><p>" + escape(String.valueOf(cause.getMessage())) + "</p></body></html>")
                .build());
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again:
        // a<b becomes a&lt;b, not a&amp;lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
