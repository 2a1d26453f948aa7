package com.ralnonia;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * RemoteDeploymentServlet is a servlet that handles HTTP requests for remote deployment
 * in a servlet container.
 *
 * The requests are handed over to the deployment implementation. If the request is not
 * supported by it, the servlet responds with status 404.
 *
 * To deploy a servlet in a servlet container, the file <code>web.xml</code> must be extended
 * with a configuration that maps the servlet to the corresponding URL and methods.
 * It is advisable to protect the URL for deploy access, e.g. via basic authentication.
 *
 * <pre>
 *   &lt;servlet&gt;
 *     &lt;servlet-name&gt;RemoteDeploymentServlet&lt;/servlet-name&gt;
 *     &lt;servlet-class&gt;com.ralnonia.RemoteDeploymentServlet&lt;/servlet-class&gt;
 *   &lt;/servlet&gt;
 *   &lt;servlet-mapping&gt;
 *     &lt;servlet-name&gt;RemoteDeploymentServlet&lt;/servlet-name&gt;
 *     &lt;url-pattern&gt;/deploy/*&lt;/url-pattern&gt;
 *   &lt;/servlet-mapping&gt;
 * </pre>
 */
public class RemoteDeploymentServlet extends HttpServlet {
    
    private RemoteDeploymentImpl remoteDeployment;
    
    @Override
    public void init(ServletConfig config)
            throws ServletException {
        
        // The implementation is created once per servlet instance and configured from this
        // servlet's configuration.
        this.remoteDeployment = new RemoteDeploymentImpl();
        this.remoteDeployment.init(config);
    }
    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        
        // Any other exception from the implementation reaches the container unchanged.
        try {
            this.remoteDeployment.service(request, response);
        } catch (RemoteDeploymentImpl.UnsupportedRequestException exception) {
            // Unlike the filter there is no further handler here, so an unsupported request ends
            // with 404.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            // Flushing commits the status, so the response goes out with no body.
            response.flushBuffer();
        }
    }
    
    @Override
    public void destroy() {
        // Lets the implementation release its resources when the container retires the servlet.
        this.remoteDeployment.destroy();
    }
}
