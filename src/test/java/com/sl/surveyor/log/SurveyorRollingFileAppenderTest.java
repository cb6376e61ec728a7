/*
 * Checks that the rolling file appender starts every log file with a banner: a start-up header in
 * the first file and a "Log continued" header after each roll-over. The appender is attached to
 * the log4j root logger and removed and closed in a finally block, so later tests do not write to
 * a closed file.
 */
package com.sl.surveyor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.CurrentVersion;

class SurveyorRollingFileAppenderTest
{
	@Test
	void everyLogFileStartsWithTheBanner(@TempDir File dir) throws IOException
	{
		File log = new File(dir, "surveyor.log");
		SurveyorRollingFileAppender appender = new SurveyorRollingFileAppender();
		// The layout prints only the message, so the file text can be searched directly.
		appender.setLayout(new PatternLayout("%m%n"));
		appender.setFile(log.getPath());
		// One backup file means the first file is renamed to surveyor.log.1 when the log rolls
		// over.
		appender.setMaxBackupIndex(1);
		// activateOptions opens the file; without it the appender writes nothing.
		appender.activateOptions();
		Logger root = Logger.getRootLogger();
		root.addAppender(appender);
		try
		{
			// The start-up header must be written before the first message for the ordering check
			// below.
			SurveyorRollingFileAppender.writeLogHeader();
			root.error("first file");
			appender.rollOver();
			root.error("second file");
		}
		finally
		{
			root.removeAppender(appender);
			appender.close();
		}
		String rolled = new String(Files.readAllBytes(new File(dir, "surveyor.log.1").toPath()));
		String current = new String(Files.readAllBytes(log.toPath()));
		assertTrue(rolled.contains(CurrentVersion.getProductName() + " " + CurrentVersion.getDisplayId()));
		assertTrue(rolled.indexOf("Start-up:") < rolled.indexOf("first file"));
		assertTrue(current.startsWith("====="));
		assertTrue(current.indexOf("Log continued:") < current.indexOf("second file"));
		// The new file carries exactly one Java line, so the banner is written once per file and
		// not repeated.
		assertEquals(1, current.split("Java: ").length - 1);
	}
}
