package coldfusion.filter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletRequestWrapper;
import jakarta.servlet.ServletResponse;
import org.eclipse.jetty.ee10.jsp.JettyJspServlet;

import java.io.IOException;

/**
 * Stand-in for the container's JSP servlet, which the licence gate (JspLicenseServlet) reaches by
 * the name jrun.jsp.JSPServlet: Jetty's JSP servlet. Jetty hides the include attributes from a
 * servlet reached by name, so an include runs the page named by the request the gate received.
 */
public class NamedJspServlet extends JettyJspServlet {

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        super.service(request.getDispatcherType() == DispatcherType.INCLUDE && request instanceof ServletRequestWrapper named
                ? named.getRequest() : request, response);
    }
}
