/*
 * Finds the application log file and opens it for reading. getLogFile looks first at the log4j
 * file appenders attached to the application logger, then at those of the root logger. It then
 * falls back to a fixed file name in Tomcat's logs directory. getInputStream turns a missing file
 * into FileNotFoundException and leaves closing the stream to the caller.
 */
package com.sl.surveyor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Opens the application log: the file of the first file appender of the application logger
 * (com.sl.surveyor) or of the root logger, else the file "surveyor.log" in the logs folder of
 * Tomcat (catalina.base, then catalina.home).
 */
public class TomcatAppLogInputStreamProvider
{
	static final String APP_LOGGER = "com.sl.surveyor";
	static final String DEFAULT_LOG_FILE = "surveyor.log";

	public InputStream getInputStream() throws IOException
	{
		File f = getLogFile();
		if (f == null)
		{
			throw new FileNotFoundException("The application log file cannot be found");
		}
		return new FileInputStream(f);
	}

	/** The application log file, or null if none is configured and the default is missing. */
	public File getLogFile()
	{
		String name = getAppenderFile(Logger.getLogger(APP_LOGGER));
		if (name == null)
		{
			name = getAppenderFile(Logger.getRootLogger());
		}
		// A configured appender file is returned without checking that it exists; if it is
		// missing, FileInputStream in getInputStream throws FileNotFoundException.
		if (name != null)
		{
			return new File(name);
		}
		// catalina.base is tried before catalina.home, and a directory is chosen only if it
		// actually holds the file.
		for (String prop : new String[] { "catalina.base", "catalina.home" })
		{
			String dir = System.getProperty(prop);
			if (dir != null)
			{
				File f = new File(new File(dir, "logs"), DEFAULT_LOG_FILE);
				if (f.isFile())
				{
					return f;
				}
			}
		}
		return null;
	}

	private static String getAppenderFile(Logger logger)
	{
		// In log4j, getAllAppenders lists only the appenders attached to this logger itself, not
		// those it inherits; that is why the root logger is looked up separately.
		Enumeration<?> appenders = logger.getAllAppenders();
		while (appenders.hasMoreElements())
		{
			Appender a = (Appender) appenders.nextElement();
			// The first FileAppender with a file set wins, and subclasses such as
			// RollingFileAppender count as well.
			if (a instanceof FileAppender && ((FileAppender) a).getFile() != null)
			{
				return ((FileAppender) a).getFile();
			}
		}
		return null;
	}
}
