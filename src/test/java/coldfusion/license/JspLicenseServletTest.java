/*
 * Checks that JspLicenseServlet forwards each request to the dispatcher named
 * "jrun.jsp.JSPServlet", except that it includes when inInclude(Boolean.TRUE) was set just before
 * the call. Dynamic proxies stand in for the servlet API: the dispatcher records the name of each
 * method called on it, and the context returns that dispatcher only for the matching
 * getNamedDispatcher call. The server is started on a temporary root with a blank serial and is
 * stopped in finally.
 */
package coldfusion.license;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.CFService;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JspLicenseServletTest {

    @TempDir
    Path tmp;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // Builds a proxy of the one interface, whose every call goes to the handler. The cast is
        // unchecked but holds, because the proxy implements exactly type.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Test
    void forwardsUnlessTheNextCallIsMarkedAsInclude() throws Exception {
        // createDirectories returns tmp/cfusion/lib, and its parent, tmp/cfusion, becomes the
        // root.
        Path root = Files.createDirectories(tmp.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/license.properties"), "sn=\n");
        CFService.start(root.toString());
        try {
            List<String> calls = new ArrayList<>();
            // Records each method name. The expression returns null for either result of add.
            RequestDispatcher jsp = proxy(RequestDispatcher.class, (p, m, a) -> calls.add(m.getName()) ? null : null);
            ServletContext context = proxy(ServletContext.class,
                    (p, m, a) -> m.getName().equals("getNamedDispatcher") && "jrun.jsp.JSPServlet".equals(a[0]) ? jsp : null);
            JspLicenseServlet servlet = new JspLicenseServlet();
            servlet.init(proxy(ServletConfig.class, (p, m, a) -> context));
            ServletRequest request = proxy(ServletRequest.class, (p, m, a) -> null);
            ServletResponse response = proxy(ServletResponse.class, (p, m, a) -> null);
            servlet.service(request, response);
            // The mark is expected to cover only the next call. The third call forwards again,
            // which gives forward, include, forward.
            JspLicenseServlet.inInclude(Boolean.TRUE);
            servlet.service(request, response);
            servlet.service(request, response);
            assertEquals(List.of("forward", "include", "forward"), calls);
        } finally {
            CFService.stop();
        }
    }
}
