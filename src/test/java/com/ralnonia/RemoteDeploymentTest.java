/*
 * Starts one Jetty server with a free port for all tests in the class, sends requests to it over a
 * shared HTTP client and checks status codes, bodies and the deployed files. The two web tests
 * rely on start running first, since send reads the port from the running server. The init test
 * builds the filter directly and needs no server.
 */
package com.ralnonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Runs the shipped web.xml in Jetty, so filter and servlet are joined as a container joins them. */
class RemoteDeploymentTest {
    
    private static Server server;
    
    private static final HttpClient client = HttpClient.newHttpClient();
    
    @BeforeAll
    static void start()
            throws Exception {
        server = new Server(0);
        // The web app path is relative, so tests must run with the project root as the working
        // directory.
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
    }
    
    @AfterAll
    static void stop()
            throws Exception {
        server.stop();
    }
    
    private static HttpResponse<String> send(String method, String path, String body)
            throws Exception {
        // A path beginning with a slash replaces whatever path the server's URI carries.
        HttpRequest request = HttpRequest.newBuilder(server.getURI().resolve(path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }
    
    // A second upload must replace the first, not be appended to or ignored.
    private static void assertDeploys(String path, Path destination)
            throws Exception {
        for (String body : List.of("first package", "second package")) {
            // 201 is the status that service sets once the upload has been moved to its
            // destination.
            assertEquals(201, send("PUT", path, body).statusCode());
            assertEquals(body, Files.readString(destination));
        }
    }
    
    @Test
    void filterDeploysAndPassesOtherRequestsOn()
            throws Exception {
        Path destination = Path.of("target/deploy.war");
        assertDeploys("/deploy/", destination);
        
        // Jetty's default servlet answers with an error page, the filter itself never would.
        HttpResponse<String> response = send("GET", "/deploy/", "");
        assertEquals(404, response.statusCode());
        assertFalse(response.body().isEmpty());
        // The GET must leave the file just as the second upload left it.
        assertEquals("second package", Files.readString(destination));
    }
    
    @Test
    void servletDeploysAndAnswersOtherRequestsWith404()
            throws Exception {
        assertDeploys("/servlet/", Path.of("target/servlet.war"));
        
        HttpResponse<String> response = send("GET", "/servlet/", "");
        assertEquals(404, response.statusCode());
        // The empty body sets the servlet's 404 apart from the error page that the filter test
        // expects.
        assertEquals("", response.body());
    }
    
    @Test
    void initWithoutDestinationFails() {
        // A config without init parameters: every method answers null.
        FilterConfig config = (FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FilterConfig.class}, (proxy, method, arguments) -> null);
        ServletException exception = assertThrows(ServletException.class,
                () -> new RemoteDeploymentFilter().init(config));
        // The message check ties the failure to the missing parameter rather than to any other
        // ServletException.
        assertTrue(exception.getMessage().contains("destination"));
    }
}
