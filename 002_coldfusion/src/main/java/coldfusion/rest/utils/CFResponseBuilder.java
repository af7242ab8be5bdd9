package coldfusion.rest.utils;

import jakarta.ws.rs.core.Response;

import java.util.Map;

/**
 * The response a REST component describes in a struct: STATUS (200 when absent), CONTENT (the
 * body) and HEADERS (a struct of header names and values).
 */
public final class CFResponseBuilder {

    private CFResponseBuilder() {
    }

    public static Response buildResponse(Map response) {
        Object status = response.get("STATUS");
        Response.ResponseBuilder builder = Response.status(status == null ? 200 : Integer.parseInt(status.toString()));
        if (response.get("CONTENT") != null) {
            builder.entity(response.get("CONTENT"));
        }
        if (response.get("HEADERS") instanceof Map<?, ?> headers) {
            headers.forEach((name, value) -> builder.header(String.valueOf(name), value));
        }
        return builder.build();
    }
}
