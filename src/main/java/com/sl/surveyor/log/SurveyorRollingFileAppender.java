/*
 * Extends log4j's rolling file appender to write a banner. At start-up writeLogHeader finds every
 * instance attached to the root logger or to any current logger and writes a "Start-up" banner to
 * each. Each rollOver then writes a "Log continued" banner into the new file. buildBanner gathers
 * the version, host, Java and OS details.
 */
package com.sl.surveyor.log;

import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

import com.sl.surveyor.CurrentVersion;

/**
 * A rolling file appender that starts each log file with a banner naming the product, version,
 * host, Java and operating system, so that every file of a support bundle can be placed.
 * Configured in WEB-INF/classes/log4j.properties.
 */
public class SurveyorRollingFileAppender extends RollingFileAppender
{
	/**
	 * Writes the banner into the file of every appender of this class that log4j has configured;
	 * called once at start-up, after the configuration has been read.
	 */
	public static void writeLogHeader()
	{
		// Works only once log4j has created and attached the appenders; called earlier, it finds
		// none.
		for (SurveyorRollingFileAppender appender : findAppenders())
		{
			appender.writeBanner("Start-up");
		}
	}

	@Override
	public void rollOver()
	{
		// The roll happens first, so the banner lands at the top of the new file instead of the
		// end of the old one.
		super.rollOver();
		writeBanner("Log continued");
	}

	/**
	 * Synchronized on the appender, which log4j's doAppend also locks, so a banner is not
	 * interleaved with a log line.
	 */
	synchronized void writeBanner(String event)
	{
		// qw is log4j's writer for the file; it is null while no file is open, and then nothing is
		// written.
		if (qw == null)
		{
			return;
		}
		qw.write(buildBanner(event));
		// Flushed at once so the banner reaches the file even when buffered I/O is on.
		qw.flush();
	}

	static String buildBanner(String event)
	{
		String host;
		try
		{
			// A failed host lookup must not stop start-up or rollover, so any exception becomes
			// "unknown".
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			host = "unknown";
		}
		// log4j's line separator is used, so banner lines end the same way as the layout's lines.
		String nl = Layout.LINE_SEP;
		StringBuilder sb = new StringBuilder();
		sb.append("==========================================================").append(nl);
		sb.append(CurrentVersion.getProductName()).append(' ').append(CurrentVersion.getDisplayId())
				.append(" (build ").append(CurrentVersion.getBuildNumber()).append(')').append(nl);
		sb.append("Host: ").append(host).append(nl);
		sb.append("Java: ").append(System.getProperty("java.version")).append(" (")
				.append(System.getProperty("java.vendor")).append(')').append(nl);
		sb.append("OS: ").append(System.getProperty("os.name")).append(' ')
				.append(System.getProperty("os.version")).append(' ').append(System.getProperty("os.arch")).append(nl);
		sb.append(event).append(": ").append(new Date()).append(nl);
		sb.append("==========================================================").append(nl);
		return sb.toString();
	}

	private static Set<SurveyorRollingFileAppender> findAppenders()
	{
		// A set, because one appender attached to several loggers is found more than once; linked,
		// so banners are written in discovery order.
		Set<SurveyorRollingFileAppender> ret = new LinkedHashSet<SurveyorRollingFileAppender>();
		collect(LogManager.getRootLogger().getAllAppenders(), ret);
		Enumeration<?> loggers = LogManager.getCurrentLoggers();
		while (loggers.hasMoreElements())
		{
			collect(((Logger) loggers.nextElement()).getAllAppenders(), ret);
		}
		return ret;
	}

	private static void collect(Enumeration<?> appenders, Set<SurveyorRollingFileAppender> into)
	{
		while (appenders.hasMoreElements())
		{
			Appender a = (Appender) appenders.nextElement();
			if (a instanceof SurveyorRollingFileAppender)
			{
				into.add((SurveyorRollingFileAppender) a);
			}
		}
	}
}
