/*
 * Tears the web application down when its servlet context is destroyed. contextDestroyed first
 * marks the system as shutting down and runs App.shutdown through shutdownApplication, which logs
 * and swallows runtime and linkage errors so the later steps still run. It then deletes matching
 * temporary files and deregisters JDBC drivers loaded by this class's class loader. Last, it
 * clears the MDC and shuts down log4j.
 */
package com.sl.surveyor;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Shutdown implements ServletContextListener {
    private static final Logger logger = LoggerFactory.getLogger(Shutdown.class);


    public void contextInitialized(ServletContextEvent arg0) {
        // nothing to do here.
    }

    public void contextDestroyed(ServletContextEvent arg0) {
        logger.info("Shutting down Surveyor.");
        shutdownApplication(App.getSystemStatus(), new Runnable() {
            @Override
            public void run() {
                App.shutdown();
            }
        });

        // matches() must cover the whole file name: "upload42.tmp" and "app.props" match, while
        // "data.tmp" does not.
        final Pattern p = Pattern.compile(".*\\.js|.*\\.png|.*\\.jpeg|(imageio|jfluidbuf|upload).*\\.tmp|(app|user).*props");
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));

        File[] tmpFiles = tmpDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return p.matcher(name).matches();
            }
        });
        // listFiles returns null when the directory cannot be listed. Each delete result is
        // ignored, so a file that cannot be removed is left behind silently.
        if (tmpFiles != null) {
            for (int i = 0; i < tmpFiles.length; i++) {
                tmpFiles[i].delete();
            }
        }

        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            // Drivers loaded by other class loaders, such as the container's, stay registered.
            if (driver.getClass().getClassLoader() != this.getClass().getClassLoader()) {
                // Not ours, we only de-register our own
                continue;
            }
            logger.info("Deregistering JDBC driver: " + driver.getClass().getName());
            try {
                DriverManager.deregisterDriver(driver);
            } catch (SQLException e) {
                logger.warn("", e);
            }
        }

        // The completion message is logged before LogManager.shutdown so that it still reaches the
        // log4j appenders.
        MDC.clear();
        logger.info("Surveyor Shutdown complete");
        LogManager.shutdown();
    }

    /**
     * Publishes the shutting-down status before running the cleanup action. A null argument is
     * skipped, and a failed status update does not stop the action from running.
     */
    static void shutdownApplication(SystemStatus systemStatus, Runnable shutdownAction) {
        if (systemStatus != null) {
            try {
                systemStatus.updateStatus(SystemStatus.Status.SHUTTING_DOWN, false);
            } catch (RuntimeException | LinkageError e) {
                logger.warn("Unable to publish the Surveyor shutdown status.", e);
            }
        }

        if (shutdownAction != null) {
            try {
                shutdownAction.run();
            } catch (RuntimeException | LinkageError e) {
                logger.warn("Surveyor application cleanup did not complete normally.", e);
            }
        }
    }
}
