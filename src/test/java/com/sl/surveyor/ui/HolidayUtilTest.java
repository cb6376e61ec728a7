package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HolidayUtilTest
{
	@TempDir
	File appHome;

	/**
	 * previousHome is recorded inside the test, so restore hands back null if the test fails
	 * before that point.
	 */
	private File previousHome;

	@AfterEach
	void restore()
	{
		App.setAppHome(previousHome);
	}

	@Test
	void startUpWritesTheDefaultConfigurationOnlyWhenMissing() throws Exception
	{
		previousHome = App.getAppHome();
		App.setAppHome(appHome);
		// The file's expected location, under classes/holidays of the app home.
		File f = new File(appHome, "classes/holidays/Holidays_surveyor.xml");
		assertFalse(HolidayUtil.holidayConfigExists());

		// On the first call the file is missing, so the default is written, and initHolidays
		// reports true.
		assertTrue(App.initHolidays());
		String written = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(written.contains("hierarchy=\"surveyor\""), written);
		assertTrue(written.contains("<Fixed month=\"DECEMBER\" day=\"25\""), written);

		// an existing (for example restored) file is read and left as it is
		String own = "<Configuration hierarchy=\"own\"><Holidays><Fixed month=\"JULY\" day=\"4\"/></Holidays></Configuration>";
		Files.write(f.toPath(), own.getBytes(StandardCharsets.UTF_8));
		// The second call finds the file and must not replace it, so the bytes read back equal
		// own.
		assertTrue(App.initHolidays());
		assertEquals(own, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}
}
