/*
 * Reads the startup delay once, at construction, and keeps it unchanged afterwards. A missing file
 * or a missing or blank property keeps the 5-minute default, and a negative value is raised to 0.
 * An unreadable file or a non-numeric value is logged as a warning and also keeps the default.
 */
package com.sl.surveyor.publisher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Publisher start-up settings. The delay before pending reports are rerun after a start is read
 * from the optional property publisher.startup.delay.mins of the app home's user.properties.
 */
public class PublisherConfig
{
	private static final Logger logger = Logger.getLogger(PublisherConfig.class);

	static final String STARTUP_DELAY_PROPERTY = "publisher.startup.delay.mins";
	static final long DEFAULT_STARTUP_DELAY_MINS = 5;

	private final long startupDelayMins;

	public PublisherConfig(File appHome)
	{
		long delay = DEFAULT_STARTUP_DELAY_MINS;
		File userProps = new File(appHome, "user.properties");
		if (userProps.isFile())
		{
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(userProps))
			{
				props.load(in);
				String value = props.getProperty(STARTUP_DELAY_PROPERTY);
				if (value != null && value.trim().length() > 0)
				{
					// Long.parseLong takes no decimals or units, so "2.5" or "5m" throw
					// NumberFormatException, while "-3" becomes 0.
					delay = Math.max(0, Long.parseLong(value.trim()));
				}
			}
			catch (IOException | NumberFormatException e)
			{
				// delay still holds the default here, because the assignment above never runs once
				// parsing or loading fails.
				logger.warn("Unable to read " + STARTUP_DELAY_PROPERTY + ", using " + delay + " minutes: " + e.getMessage());
			}
		}
		startupDelayMins = delay;
	}

	/**
	 * Minutes to wait after a start before pending reports are rerun.
	 */
	public long getStartupDelayMins()
	{
		return startupDelayMins;
	}
}
