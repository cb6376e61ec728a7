/*
 * Publishes application readiness once, when the servlet is initialized: init writes READY to the
 * status file path from ReadinessStatusFile, and on any Throwable asks Startup to publish a failed
 * status, rethrowing Errors unchanged and wrapping everything else in ServletException.
 */
package com.sl.surveyor.servlets;

import java.io.IOException;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public final class ReadinessServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws ServletException {
        Path statusFile = null;
        try {
            statusFile = ReadinessStatusFile.configuredPath();
            publishReady(statusFile);
        } catch (Throwable cause) {
            // statusFile is still null here if configuredPath itself threw, and is passed on as
            // is.
            Startup.publishFailedStatus(statusFile);
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new ServletException("Unable to publish Surveyor application readiness.", cause);
        }
    }

    static void publishReady(Path statusFile) throws IOException {
        ReadinessStatusFile.publish(statusFile, "READY\n");
    }
}
