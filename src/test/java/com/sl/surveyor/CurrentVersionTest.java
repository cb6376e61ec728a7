/*
 * Checks that CurrentVersion compares dotted version strings numerically, part by part, and that
 * the current version reads back from its own stored form.
 */
package com.sl.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class CurrentVersionTest
{
	@Test
	void versionsCompareNumericallyPartByPart()
	{
		Comparator<String> c = CurrentVersion.comparator();
		assertTrue(c.compare("11.1.5", "11.2.0") < 0);
		// Numeric, not text, order: 10 is greater than 9.
		assertTrue(c.compare("11.10", "11.9") > 0);
		// A missing trailing part counts as 0, so 11.2 equals 11.2.0.
		assertEquals(0, c.compare("11.2", "11.2.0"));
		// null sorts before any version.
		assertTrue(c.compare(null, "1.0") < 0);
		assertTrue(CurrentVersion.isEarlierThan("99.0"));
		assertFalse(CurrentVersion.isEarlierThan(CurrentVersion.getId()));
		assertEquals(CurrentVersion.getId(), CurrentVersion.getVersion(CurrentVersion.getVersioning()));
	}
}
