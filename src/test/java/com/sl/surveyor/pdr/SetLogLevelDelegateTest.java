/*
 * Checks that SetLogLevelDelegate changes a log4j logger's level, restores it after a timeout, and
 * leaves levels untouched when its arguments are invalid.
 */
package com.sl.surveyor.pdr;

import static org.junit.jupiter.api.Assertions.*;

import com.sl.surveyor.utils.TomcatLoggingConfigService;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class SetLogLevelDelegateTest
{
	@Test
	void changeAndRevert() throws Exception
	{
		Logger l = Logger.getLogger("com.sl.test.loglevel");
		l.setLevel(Level.WARN);
		SetLogLevelDelegate d = new SetLogLevelDelegate(new TomcatLoggingConfigService());
		// The arguments are the level (any case), the logger name and a timeout; after the timeout
		// the earlier level is restored.
		assertNotNull(d.getResponse("debug", "com.sl.test.loglevel", "1"));
		assertTrue(d.getErrorMessages().isEmpty());
		assertEquals(Level.DEBUG, l.getLevel());
		long until = System.currentTimeMillis() + 10000;
		// The level is restored in the background, so the test polls for up to 10 seconds.
		while (l.getLevel() != Level.WARN && System.currentTimeMillis() < until)
		{
			Thread.sleep(50);
		}
		assertEquals(Level.WARN, l.getLevel());

		// no package: com.sl.surveyor; no timeout: the level stays
		Logger app = Logger.getLogger("com.sl.surveyor");
		Level before = app.getLevel();
		try
		{
			assertNotNull(d.getResponse("ERROR", null, null));
			assertEquals(Level.ERROR, app.getLevel());
		}
		finally
		{
			// The level of the shared package logger is restored so later tests log as before.
			app.setLevel(before);
		}
	}

	@Test
	void invalidArguments()
	{
		Logger l = Logger.getLogger("com.sl.test.loglevel2");
		l.setLevel(Level.INFO);
		SetLogLevelDelegate d = new SetLogLevelDelegate(new TomcatLoggingConfigService());
		// A bad level and a negative timeout are both reported, giving two errors from one call.
		assertNull(d.getResponse("LOUD", "com.sl.test.loglevel2", -5));
		assertEquals(2, d.getErrorMessages().size());
		assertNull(d.getResponse(null, "com.sl.test.loglevel2", null));
		assertNull(d.getResponse("DEBUG", "com.sl.test.loglevel2", "soon"));
		// Errors are reset on each call, so only the bad timeout is counted here.
		assertEquals(1, d.getErrorMessages().size());
		assertEquals(Level.INFO, l.getLevel(), "nothing changes on invalid arguments");
	}
}
