/*
 * Checks that TomcatAppLogInputStreamProvider finds the file appender on the logger named
 * APP_LOGGER and streams that appender's file. The appender is attached to the shared log4j logger
 * only for this test. It is removed and closed in finally, so later tests do not keep writing to
 * the temp file.
 */
package com.sl.surveyor.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatAppLogInputStreamProviderTest
{
	@Test
	void readsTheFileOfTheApplicationAppender(@TempDir Path dir) throws Exception
	{
		Logger app = Logger.getLogger(TomcatAppLogInputStreamProvider.APP_LOGGER);
		FileAppender a = new FileAppender(new PatternLayout("%m%n"), dir.resolve("surveyor.log").toString());
		app.addAppender(a);
		try
		{
			app.error("logged line");
			// The line can be read back at once because a log4j FileAppender flushes each event by
			// default.
			try (InputStream in = new TomcatAppLogInputStreamProvider().getInputStream())
			{
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("logged line"));
			}
		}
		finally
		{
			app.removeAppender(a);
			a.close();
		}
	}
}
