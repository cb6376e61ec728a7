/*
 * Checks ReportTarget: parsing report option names, choosing e-mail or file delivery from the
 * destination string, splitting file destinations, and cloning and title building against a
 * ReportSchedule.
 */
package com.sl.surveyor.publisher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.publisher.ReportTarget.ReportOption;

import org.junit.jupiter.api.Test;

class ReportTargetTest
{
	@Test
	void reportOptionNames()
	{
		// Case, hyphens and spaces do not matter in the name, so "File-And Email" gives
		// file_and_email.
		assertEquals(ReportOption.file_and_email, ReportOption.getEnum("File-And Email"));
		assertEquals(ReportOption.web_link_only, ReportOption.getEnum("web_link_only"));
		assertThrows(IllegalArgumentException.class, () -> ReportOption.getEnum("fax"));
		// Null is rejected with the same exception as an unknown name.
		assertThrows(IllegalArgumentException.class, () -> ReportOption.getEnum(null));
	}

	@Test
	void destinations()
	{
		// A ';'-separated list of addresses selects e-mail delivery and leaves the file
		// destination empty.
		ReportTarget mail = new ReportTarget("a@example.com;b@example.com");
		assertEquals(ReportOption.email, mail.getRepOption());
		assertEquals("", mail.getFileDestination());
		assertFalse(mail.isFile());

		ReportTarget file = new ReportTarget("reports/x");
		assertEquals(ReportOption.file, file.getRepOption());
		assertTrue(file.isFile());
		// isFile is false both for an empty destination and for two paths joined by ';'.
		assertFalse(new ReportTarget("").isFile());
		assertFalse(new ReportTarget("reports/x;reports/y").isFile());

		// Splitting on ';' trims each entry and drops the empty ones, keeping relative and
		// absolute paths alike.
		file.setFileDestination(" reports/a ;; /abs/b;");
		assertArrayEquals(new String[] { "reports/a", "/abs/b" }, file.getFileDestinations());
	}

	/** A cloned instance (ManageSchedulesWindow) differs from its source only in what the clone changes. */
	@Test
	void clonesAndTitles()
	{
		ReportTarget t = new ReportTarget(null, "reports/x", "a@example.com");
		t.setId(4);
		t.setInputs("a=1");
		ReportTarget clone = new ReportTarget(t);
		// The clone equals its source until one of its fields changes.
		assertTrue(clone.isEqualTo(t));
		clone.setInputs("a=2");
		assertFalse(clone.isEqualTo(t));

		// the title comes from the schedule's title template, else its name, and a set title stays
		ReportSchedule rs = new ReportSchedule();
		rs.setName("Weekly");
		rs.setTitleTemplate("$view report");
		t.buildTitle(rs);
		assertEquals("$view report", t.getTitle());
		rs.setTitleTemplate("");
		// With the template now empty, t keeps the title it already has. The clone was copied
		// before any title was built, so it takes the schedule name.
		t.buildTitle(rs);
		assertEquals("$view report", t.getTitle());
		clone.buildTitle(rs);
		assertEquals("Weekly", clone.getTitle());
	}
}
