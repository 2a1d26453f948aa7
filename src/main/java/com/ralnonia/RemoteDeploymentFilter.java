package com.ralnonia;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * RemoteDeploymentFilter acts as a servlet filter to handle HTTP requests for remote deployment
 * within a servlet container. The requests are handed over to the deployment implementation. If the
 * request is not supported by it, the request is passed on to the next filter in the chain.
 *
 * To deploy a filter in a servlet container, the file <code>web.xml</code> must be extended with
 * a configuration that maps the filter to the corresponding URLs and methods.
 * It is advisable to protect the URL for deploy access, e.g. via basic authentication.
 *
 * <pre>
 *   &lt;filter&gt;
 *     &lt;filter-name&gt;RemoteDeploymentFilter&lt;/filter-name&gt;
 *     &lt;filter-class&gt;com.ralnonia.RemoteDeploymentFilter&lt;/filter-class&gt;
 *   &lt;/filter&gt;
 *   &lt;filter-mapping&gt;
 *     &lt;filter-name&gt;RemoteDeploymentFilter&lt;/filter-name&gt;
 *     &lt;url-pattern&gt;/deploy/*&lt;/url-pattern&gt;
 *     &lt;dispatcher&gt;REQUEST&lt;/dispatcher&gt;
 *   &lt;/filter-mapping&gt;
 * </pre>
 */
public class RemoteDeploymentFilter extends HttpFilter  {
    
    private RemoteDeploymentImpl remoteDeployment;
    
    @Override
    public void init(FilterConfig config)
            throws ServletException {
        
        // Each filter instance owns its own implementation, created and initialized once with this
        // filter's configuration before any request arrives.
        this.remoteDeployment = new RemoteDeploymentImpl();
        this.remoteDeployment.init(config);
    }
    
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) 
            throws IOException, ServletException {
        // Only UnsupportedRequestException falls through; IOException and ServletException from
        // the implementation reach the container unchanged.
        try {
            this.remoteDeployment.service(request, response);
        } catch (RemoteDeploymentImpl.UnsupportedRequestException exception) {
            // Passing the request on through the chain lets other filters or the target resource
            // answer requests the deployment implementation rejects, so the filter can share its
            // URL space.
            super.doFilter(request, response, chain);
        }
    }
    
    @Override
    public void destroy() {
        // Releases what the implementation obtained in init, once the container takes the filter
        // out of service.
        this.remoteDeployment.destroy();
    }
}
