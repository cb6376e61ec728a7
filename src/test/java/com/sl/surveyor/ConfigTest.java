/*
 * Config reads a defaults file and a user file, and keys in the user file win; every change is
 * written to the user file at once and never to the defaults file. The tests check these overrides
 * and stored changes, the app mode, protocol and backup delay derived from settings, and enums and
 * interval definitions that are kept in user properties. Each test gets fresh files in a temporary
 * home, so no state carries between tests.
 */
package com.sl.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.interval.IntervalDefinition;

class ConfigTest
{
	/**
	 * A new temporary directory is made for each test, so the user file never exists at the start
	 * of a test.
	 */
	@TempDir
	File home;
	File app;
	File user;

	@BeforeEach
	void files() throws IOException
	{
		// Rewritten before each test; it holds the defaults, including a built-in interval under
		// the key yesterday.
		app = new File(home, "application.properties");
		user = new File(home, "user.properties");
		try (FileWriter w = new FileWriter(app))
		{
			w.write("backup.period=24\nchart.file.lifetime.hours=2\nsecure.all=false\napp.mode=das_headless\n"
					+ "interval.yesterday.name=Yesterday\ninterval.yesterday.start.unit=DAY\n"
					+ "interval.yesterday.start.offset=-1\n");
		}
	}

	/**
	 * Reads a file straight from disk, so the asserts see what was stored, not what Config keeps
	 * in memory.
	 */
	private static Properties read(File f) throws IOException
	{
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f))
		{
			p.load(in);
		}
		return p;
	}

	@Test
	void userSettingsOverrideDefaultsAndAreStoredAtOnce() throws IOException
	{
		try (FileWriter w = new FileWriter(user))
		{
			w.write("chart.file.lifetime.hours=5\n");
		}
		// The user file's lifetime of 5 overrides the default 2, while backup.period comes from
		// the defaults file.
		Config c = new Config(app, user);
		assertEquals(5, c.getChartFileLifetime());
		assertEquals(24, c.getBackupPeriod());
		assertEquals(14, c.getBackupKeepDays(), "code default when neither file has the key");

		// The combined properties object is live: a later setPropValue shows in it without
		// fetching it again.
		Properties live = c.getCombinedProps();
		c.setPropValue("backup.period", "12");
		assertEquals("12", live.getProperty("backup.period"));
		assertEquals("12", read(user).getProperty("backup.period"));
		assertEquals("24", read(app).getProperty("backup.period"), "the defaults file is never written");
		// A new Config reads the stored user file, which proves the change was written at once.
		assertEquals(12, new Config(app, user).getBackupPeriod());

		// Setting null removes the user key, so the default of 24 shows again.
		c.setPropValue("backup.period", null);
		assertEquals(24, new Config(app, user).getBackupPeriod());

		// Storing the install key keeps the other user keys, such as the lifetime of 5.
		c.setInstallKeyDurably("KEY-1");
		assertEquals("KEY-1", read(user).getProperty("install.key"));
		assertEquals("5", read(user).getProperty("chart.file.lifetime.hours"));

		// a configuration read from streams stays in memory
		Config mem = new Config(new ByteArrayInputStream("a=1".getBytes(StandardCharsets.UTF_8)), null);
		// A Config built from streams has no file to write, so setPropValue changes only memory
		// and the durable key write throws IOException.
		mem.setPropValue("a", "2");
		assertEquals("2", mem.getCombinedProps().getProperty("a"));
		assertThrows(IOException.class, () -> mem.setInstallKeyDurably("KEY-2"));
	}

	@Test
	void modeAndPortsAreDerivedFromSettings() throws IOException
	{
		Config c = new Config(app, user);
		// The mode value das_headless turns on both the das and the headless flags.
		assertTrue(c.isDas() && c.isHeadless());
		assertFalse(c.isSurveyor() || c.isCapacityManagement());
		// setAppMode changes only memory; the user file is still never created.
		c.setAppMode("cm");
		assertTrue(c.isCapacityManagement() && !c.isHeadless() && !c.isDas());
		assertFalse(user.exists(), "the mode is not stored");
		c.setAppMode("surveyor");
		assertTrue(c.isSurveyor());

		// https is chosen only when secure.all is true and a secure port is set; otherwise the
		// plain port is used.
		c.setPort(8080);
		assertEquals("http", c.getProtocolAndPort().getFirst());
		c.setPropValue("secure.all", "true");
		assertEquals(8080, c.getProtocolAndPort().getSecond().intValue(), "no secure port: stays on http");
		c.setSecurePort(8443);
		assertEquals("https", c.getProtocolAndPort().getFirst());
		assertEquals(8443, c.getProtocolAndPort().getSecond().intValue());

		// Worked example at 01:30. A backup time of 02:00 is 30 minutes ahead, which gives 1800
		// seconds. A backup time of 01:00 has already passed, so the next run is the next day, 23
		// h 30 min later, which gives 84600 seconds.
		Calendar now = Calendar.getInstance();
		now.set(2024, Calendar.MARCH, 10, 1, 30, 0);
		now.set(Calendar.MILLISECOND, 0);
		c.setPropValue("backup.time", "02:00");
		assertEquals(1800, c.getBackupInitialDelay(now));
		c.setPropValue("backup.time", "01:00");
		assertEquals(23 * 3600 + 1800, c.getBackupInitialDelay(now));
	}

	@Test
	void enumsAndIntervalsAreStoredInUserProperties() throws IOException
	{
		Config c = new Config(app, user);
		PropEnum pe = new PropEnum();
		pe.setName("colours");
		pe.setType(13);
		pe.add("Red", "red");
		pe.add("Green", "green");
		c.addEnum(pe);
		// A new Config proves the enum was stored in the user file along with its values.
		PropEnum read = new Config(app, user).getEnums().iterator().next();
		assertEquals("colours", read.getName());
		assertEquals(pe.getValues(), read.getValues());

		PropEnum unnamed = new PropEnum();
		// A PropEnum without a name is rejected.
		assertThrows(IllegalArgumentException.class, () -> c.addEnum(unnamed));

		Properties start = new Properties();
		start.setProperty("unit", "HOUR");
		start.setProperty("offset", "-4");
		Properties end = new Properties();
		// The definition has a null id, and after rereading it is found under the key 1. The
		// built-in yesterday definition from the defaults file is listed beside it.
		IntervalDefinition def = new IntervalDefinition(null, "Last 4 Hours", start, end);
		def.setOnlySkipWhenEndpointNonBusiness(true);
		c.addIntervalDef(def);

		Map<String, IntervalDefinition> defs = new Config(app, user).getIntervalDefs();
		assertEquals("Yesterday", defs.get("yesterday").getName());
		IntervalDefinition stored = defs.get("1");
		assertEquals("Last 4 Hours", stored.getName());
		assertEquals(start, stored.getStartProperties());
		assertTrue(stored.isOnlySkipWhenEndpointNonBusiness());

		// Removing the built-in key changes nothing, because the defaults file is never written;
		// only the user definition 1 disappears.
		c.removeIntervalDef("1");
		c.removeIntervalDef("yesterday");
		defs = new Config(app, user).getIntervalDefs();
		assertNull(defs.get("1"));
		assertEquals("Yesterday", defs.get("yesterday").getName(), "built-in intervals stay");
	}
}
