/*
 * Runs surveyor start-up when the web application context starts and reports the outcome through
 * the readiness status file. contextInitialized resolves the status path, then
 * initializeWithReadiness clears any old status and runs the start-up body: configure log4j, write
 * the log header, read ports from conf/server.xml, start the application and apply per-logger
 * levels. A failure anywhere on that path publishes FAILED and is rethrown through
 * failInitialization, and context shutdown also publishes FAILED.
 */
package com.sl.surveyor.servlets;

import com.sl.surveyor.App;
import com.sl.surveyor.log.SurveyorRollingFileAppender;

import eu.javaspecialists.tjsn.memory.FalseFilter;
import eu.javaspecialists.tjsn.memory.MemoryCounterAgent;

import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class Startup implements ServletContextListener {
	/**
	 * Stays null until the start-up body configures log4j, and the failure paths fall back to a
	 * fresh logger while it is null.
	 */
	private static Logger logger;
	/**
	 * Null when no status path is configured, which makes publishing on shutdown a no-op.
	 */
	private Path readinessStatusFile;

    protected ResourceBundle bundle = ResourceBundle.getBundle("messages");

	public void contextDestroyed(ServletContextEvent sce) {
        publishFailedStatus(readinessStatusFile);
	}

	public static void loadLogLevels(String logLevelsFile){
		Properties prop = new Properties();
		FileInputStream input = null;

		try {
			input = new FileInputStream(logLevelsFile);

			// load a properties file
			prop.load(input);

			// Each key names a logger and its value a level: "<inherited>" clears the level so the
			// logger takes its parent's, and an unrecognised level name becomes DEBUG through
			// Level.toLevel.
			for (String loggerName : prop.stringPropertyNames()) {
				Logger logger = Logger.getLogger(loggerName);

				String levelStr = prop.getProperty(loggerName);
				Level level = "<inherited>".equals(levelStr) ? null: Level.toLevel(levelStr);
				logger.setLevel(level);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally{
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void contextInitialized(ServletContextEvent sce) {
        try {
            readinessStatusFile = ReadinessStatusFile.configuredPath();
            initializeWithReadiness(readinessStatusFile, new Initialization() {
                @Override
                public void run() throws Throwable {
                    String webInfPath = sce.getServletContext().getRealPath("WEB-INF");
                    PropertyConfigurator.configureAndWatch(webInfPath + "/classes/log4j.properties", 30000);
                    logger = Logger.getLogger(Startup.class);
                    SurveyorRollingFileAppender.writeLogHeader();
                    logger.info("Basic object size: " + MemoryCounterAgent.deepSizeOf(new Object(), new FalseFilter()) + " bytes");
                    startSurveyor(webInfPath);
                }
            });
        } catch (Throwable cause) {
            failInitialization(cause);
        }
	}

    static void initializeWithReadiness(Path readinessStatusFile,
                                        Initialization initialization) throws Throwable {
        // clear sits inside the try, so a failure to remove the old status also publishes FAILED,
        // and the original throwable is rethrown unchanged afterwards.
        try {
            ReadinessStatusFile.clear(readinessStatusFile);
            initialization.run();
        } catch (Throwable cause) {
            publishFailedStatus(readinessStatusFile);
            throw cause;
        }
    }

    static void publishFailedStatus(Path readinessStatusFile) {
        try {
            ReadinessStatusFile.publish(readinessStatusFile, ReadinessStatusFile.FAILED);
        } catch (Throwable statusFailure) {
            try {
                Logger startupLogger = logger == null ? Logger.getLogger(Startup.class) : logger;
                startupLogger.warn("Unable to publish FAILED Surveyor readiness status without masking the initialization failure.",
                        statusFailure);
            } catch (Throwable ignored) {
                // Logging failures are ignored so they do not mask the original failure.
            }
        }
    }

    static void failInitialization(Throwable cause) {
        String message = "Surveyor initialization failed; the web application will remain unavailable.";
        try {
            Logger startupLogger = logger == null ? Logger.getLogger(Startup.class) : logger;
            startupLogger.error(message, cause);
        } catch (Throwable ignored) {
            // Prefer preserving the initialization failure over secondary diagnostic failures.
        }

        // Always ends by throwing. Errors pass through as they are, and anything else, checked
        // exceptions included, is wrapped in IllegalStateException, since contextInitialized
        // cannot throw checked exceptions.
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        throw new IllegalStateException(message, cause);
    }
	public static void startSurveyor(String appDir) throws JDOMException, IOException {
		Properties props = new Properties();
		props.setProperty("app.dir",appDir);
		// app.dir is the WEB-INF path and app.webroot its parent, e.g.
		// /opt/webapps/surveyor/WEB-INF gives /opt/webapps/surveyor.
		String webroot = new File(appDir).getParentFile().getPath();
		props.setProperty("app.webroot",webroot);


		SAXBuilder builder = new SAXBuilder();
		// The relative path resolves against the process working directory, and only the first
		// Service and its first Connector are read.
		Document doc = builder.build(new File("conf"+ File.separatorChar +"server.xml"));
		Element root = doc.getRootElement();

		Element connectorElem = root.getChild("Service").getChild("Connector");

		props.setProperty("server.port",connectorElem.getAttributeValue("port"));
		if(connectorElem.getAttributeValue("redirectPort") != null) props.setProperty("server.secureport",connectorElem.getAttributeValue("redirectPort"));

		App.start(props, false);
		loadLogLevels( appDir + "/classes/log-levels.properties" );
	}

    /**
     * Lets the start-up body throw any Throwable, so initializeWithReadiness can run it between
     * clearing the status and publishing FAILED.
     */
    interface Initialization {
        void run() throws Throwable;
    }
}
