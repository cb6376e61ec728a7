/*
 * Checks that stored interval definitions come from both property files of a Config and that
 * changes are written back. Keys take the form interval.<id>.name and
 * interval.<id>.<start|end>.<property>, and the id is the middle segment. The test reads the files
 * again through a fresh Intervals to prove the changes persisted.
 */
package com.sl.surveyor.interval;

import static com.sl.surveyor.interval.IntervalDefinitionTest.props;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.Config;

class IntervalsTest
{
	@TempDir
	File dir;

	@Test
	void storedIntervalsArePersistedThroughConfig() throws Exception
	{
		File app = new File(dir, "application.properties");
		File user = new File(dir, "user.properties");
		// The application file defines the id "yesterday", and the user file defines id 5.
		Files.write(app.toPath(), ("interval.yesterday.name=Yesterday\ninterval.yesterday.start.unit=DAY\n"
				+ "interval.yesterday.start.offset=-1\ninterval.yesterday.start.align=true\n"
				+ "interval.yesterday.end.unit=DAY\ninterval.yesterday.end.align=true\n").getBytes());
		Files.write(user.toPath(), "interval.5.name=Old\ninterval.5.start.unit=DAY\n".getBytes());
		Intervals ivls = new Intervals(new Config(app, user));

		// Definitions from both files are merged into one map keyed by id.
		assertEquals(2, ivls.getStoredIntervals().size());
		assertNull(ivls.getIntervalByName("yesterday "));
		// getIntervalByName needs an exact name, while findIntervalByName accepts surrounding
		// spaces and a different case, and returns the same instance that getInterval returns for
		// the id.
		assertSame(ivls.getInterval("yesterday"), ivls.findIntervalByName(" yesterday "));

		IntervalDefinition week = new IntervalDefinition(null, "Last Week", props("unit", "WEEK", "offset", "-1", "align", "true"),
				props("unit", "WEEK", "align", "true"));
		ivls.addStoredInterval(week);
		// A new definition gets the next numeric id, here 6 after the stored 5.
		assertEquals("6", week.getId());
		IntervalDefinition old = ivls.getInterval("5");
		// The arguments are the new name, the weekend-skip flag, and the start and end properties;
		// the object is changed in place.
		ivls.updateStoredInterval(old, "Older", true, props("unit", "DAY", "offset", "-2"), props());
		assertEquals("Older", old.getName());
		assertEquals("-2", old.getStartProperties().getProperty("offset"));

		// A second Config over the same two files shows that the name, flag and offset were
		// written to disk.
		Map<String, IntervalDefinition> reread = new Intervals(new Config(app, user)).getStoredIntervals();
		assertTrue(reread.get("5").isOnlySkipWhenEndpointNonBusiness());
		assertEquals("Older", reread.get("5").getName());
		assertEquals("-2", reread.get("5").getStartProperties().getProperty("offset"));
	}
}
