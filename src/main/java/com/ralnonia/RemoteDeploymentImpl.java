package com.ralnonia;

import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * RemoteDeploymentImpl is the deployment implementation that RemoteDeploymentFilter and
 * RemoteDeploymentServlet hand their requests to. A PUT request carries the package in its body,
 * which replaces the file named by the init parameter <code>destination</code>.
 */
class RemoteDeploymentImpl {
    
    /** Thrown for requests the implementation does not serve, so the caller can answer them. */
    static class UnsupportedRequestException extends ServletException {
    }
    
    private Path destination;
    
    private File workDirectory;
    
    void init(FilterConfig config)
            throws ServletException {
        this.init(config.getInitParameter("destination"));
    }
    
    void init(ServletConfig config)
            throws ServletException {
        this.init(config.getInitParameter("destination"));
    }
    
    private void init(String destination)
            throws ServletException {
        
        // Failing here keeps the container from putting a filter or servlet into service that
        // would not know where to deploy.
        if (destination == null || destination.isBlank())
            throw new ServletException("Init parameter destination is missing");
        this.destination = Path.of(destination);
        try {
            this.workDirectory = Files.createTempDirectory("remote-deployment").toFile();
        } catch (IOException exception) {
            throw new ServletException(exception);
        }
    }
    
    void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        
        if (!"PUT".equals(request.getMethod()))
            throw new UnsupportedRequestException();
        
        // The upload is completed in the working directory first, so an upload that breaks off
        // never leaves a partial file at the destination.
        Path upload = File.createTempFile("upload", null, this.workDirectory).toPath();
        try (InputStream input = request.getInputStream()) {
            Files.copy(input, upload, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(upload, this.destination, StandardCopyOption.REPLACE_EXISTING);
        
        response.setStatus(HttpServletResponse.SC_CREATED);
        response.flushBuffer();
    }
    
    void destroy() {
        
        // The working directory holds only uploads that broke off, no subdirectories.
        File[] files = this.workDirectory.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
        this.workDirectory.delete();
    }
}
