/*
 * Checks the license on each request, then passes the request to the servlet registered under a
 * fixed name, either including it or forwarding to it. The mode comes from a per-thread flag set
 * through inInclude, which is used once and then cleared. Without that flag, the response wrapper
 * class or the include dispatch type selects include. The context is stored statically in init, so
 * init must run before service.
 */
package coldfusion.license;

import java.io.IOException;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

public class JspLicenseServlet implements Servlet
{
    /**
     * Shared by every instance, and each init call replaces it.
     */
    private static ServletContext servletContext;

    private ServletConfig servletConfig;

    /**
     * Holds a Boolean per thread, and a value set here is read by the next service call on the
     * same thread.
     */
    private static ThreadLocal includeFlag = new ThreadLocal();

    public void service(ServletRequest servletRequest, ServletResponse servletResponse)
            throws ServletException, IOException
    {
        LicenseManager.checkJSP();
        RequestDispatcher jspDispatcher = servletContext.getNamedDispatcher("jrun.jsp.JSPServlet");

        Object o = includeFlag.get();
        boolean include = false;
        if (o != null)
        {
            include = ((Boolean) o).booleanValue();
            // Clearing it makes the flag apply to one call only.
            includeFlag.set(null);
        }
        else
        {
            // With no flag set, an include is recognised by the class name of the old container's
            // include response wrapper or by the request's include dispatch.
            if (servletResponse.getClass().getName().equals("jrun.servlet.IncludeResponseWrapper")
                    || servletRequest.getDispatcherType() == DispatcherType.INCLUDE)
            {
                include = true;
            }

        }

        if(include)
        {
            jspDispatcher.include(servletRequest, servletResponse);
        }
        else
        {
            jspDispatcher.forward(servletRequest, servletResponse);
        }

    }

    public void init(ServletConfig servletConfig)
            throws ServletException
    {
        servletContext = servletConfig.getServletContext();
        this.servletConfig = servletConfig;
    }

    public ServletConfig getServletConfig()
    {
        return servletConfig;
    }

    public String getServletInfo()
    {
        return "info";
    }

    public void destroy()
    {

    }

    public static void inInclude(Boolean isInclude)
    {
        includeFlag.set(isInclude);
    }

}
