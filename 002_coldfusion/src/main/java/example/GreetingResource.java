/*
 * A small JAX-RS resource under the "greeting" path. It answers GET with a greeting, echoes a form
 * POST, counts POSTs to ping and reports the count at pings. fail always throws.
 */
package example;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

/** The README's example REST service: user code, dispatched through the server's REST invokers. */
@Path("greeting")
public class GreetingResource {

    /**
     * Static, so the count is shared by all instances of the resource. It is not synchronized.
     */
    private static int pings;

    @GET
    public String hello(@QueryParam("name") String name) {
        // A request without name gives "Hello, null" through string concatenation.
        return "Hello, " + name;
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public String post(@FormParam("name") String name) {
        return "Posted " + name;
    }

    @POST
    @Path("ping")
    public void ping() {
        pings++;
    }

    @GET
    @Path("pings")
    public int pings() {
        return pings;
    }

    @GET
    @Path("fail")
    public String fail() {
        // The message contains angle brackets.
        throw new IllegalStateException("failed <on purpose>");
    }
}
