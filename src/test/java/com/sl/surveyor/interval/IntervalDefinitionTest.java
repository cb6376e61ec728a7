/*
 * Checks how an IntervalDefinition resolves its start and end points against a base date, using
 * property sets that give a unit, a signed offset and an align flag. An aligned point snaps to the
 * start of its unit, and an aligned end point covers the whole unit up to its last millisecond.
 * The tests also cover the weekend-skipping option, the rules for equality, report definitions
 * that are fixed to one base date, and definitions that no longer resolve.
 */
package com.sl.surveyor.interval;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.sl.surveyor.data.Interval;

class IntervalDefinitionTest
{
	/**
	 * The month is 1-based, unlike Calendar's; clear() zeroes every field, so no part of the
	 * current time or timezone offset state leaks into the result.
	 */
	private static Date at(int y, int m, int d, int h, int min, int s, int ms)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min, s);
		c.set(Calendar.MILLISECOND, ms);
		return c.getTime();
	}

	/**
	 * Arguments alternate key, value; an odd count runs past the end of the array and throws.
	 */
	static Properties props(String... kv)
	{
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	/**
	 * Start is the day before, aligned; end is the same unit with offset 0, aligned, which
	 * resolves to the end of that start day, not of the base day.
	 */
	static IntervalDefinition yesterday(String id)
	{
		return new IntervalDefinition(id, "Yesterday", props("unit", "DAY", "offset", "-1", "align", "true"),
				props("unit", "DAY", "offset", "0", "align", "true"));
	}

	@Test
	void endPointsResolveAgainstTheBaseDate()
	{
		Date wed = at(2024, 6, 12, 10, 30, 15, 500);
		Interval y = yesterday(null).buildInterval(wed);
		// Aligned to the day, yesterday starts at midnight and ends at 23:59:59.999, the last
		// millisecond of that day.
		assertEquals(at(2024, 6, 11, 0, 0, 0, 0), y.getStart());
		assertEquals(at(2024, 6, 11, 23, 59, 59, 999), y.getEnd());

		// last month and this quarter so far (an end point without properties is the base date)
		Interval m = new IntervalDefinition(null, "m", props("unit", "month", "offset", "-1", "align", "true"),
				props("unit", "MONTH", "align", "true")).buildInterval(wed);
		// The unit name is matched without regard to case ("month" and "MONTH"), and offset -1
		// gives the whole of the previous month.
		assertEquals(new Interval(at(2024, 5, 1, 0, 0, 0, 0), at(2024, 5, 31, 23, 59, 59, 999)), m);
		Interval q = new IntervalDefinition(null, "q", props("unit", "QUARTER", "align", "true"), new Properties()).buildInterval(wed);
		// An empty end property set resolves to the base date itself, so the quarter runs from its
		// first day up to the exact base instant.
		assertEquals(new Interval(at(2024, 4, 1, 0, 0, 0, 0), wed), q);
		// unaligned: exactly 2 hours back; fixed instants ignore the base date
		assertEquals(at(2024, 6, 12, 8, 30, 15, 500), new IntervalDefinition(null, "h", props("unit", "HOUR", "offset", "-2"),
				new Properties()).buildInterval(wed).getStart());
		Date t0 = at(2020, 1, 1, 0, 0, 0, 0);
		// The Date constructor fixes both end points, so the base date has no effect.
		assertEquals(new Interval(t0, t0), new IntervalDefinition("", "", t0, t0).buildInterval(wed));

		assertThrows(IllegalArgumentException.class,
				() -> new IntervalDefinition(null, "bad", props("unit", "FORTNIGHT"), new Properties()).buildInterval(wed));
	}

	@Test
	void onlySkipWhenEndpointNonBusinessMovesWeekendEndPointsToFriday()
	{
		IntervalDefinition y = yesterday("1");
		Date monday = at(2024, 6, 10, 9, 0, 0, 0);
		// On a Monday yesterday is Sunday; without the option it is not moved.
		assertEquals(at(2024, 6, 9, 0, 0, 0, 0), y.buildInterval(monday).getStart());
		y.setOnlySkipWhenEndpointNonBusiness(true);
		// With the option, the Sunday start point and the end point both move back to Friday, so
		// the interval is that whole Friday.
		assertEquals(new Interval(at(2024, 6, 7, 0, 0, 0, 0), at(2024, 6, 7, 23, 59, 59, 999)), y.buildInterval(monday));
		// a weekday end point stays
		assertEquals(at(2024, 6, 11, 0, 0, 0, 0), y.buildInterval(at(2024, 6, 12, 9, 0, 0, 0)).getStart());
	}

	/**
	 * Definitions are equal when the id and name match; when either id is null, the name and rule
	 * decide instead.
	 */
	@Test
	void equalityByIdAndNameOrByNameAndRule()
	{
		assertEquals(yesterday("1"), yesterday("1"));
		IntervalDefinition renamed = new IntervalDefinition("1", "Prior day", yesterday(null).getStartProperties(),
				yesterday(null).getEndProperties());
		// The same id with a different name is not equal.
		assertNotEquals(yesterday("1"), renamed);
		// without ids the rule decides
		assertEquals(yesterday(null), yesterday("7"));
		// The same name with fixed dates in place of the rule is not equal.
		assertNotEquals(yesterday(null), new IntervalDefinition(null, "Yesterday", new Date(0), new Date(1)));
		assertEquals("Yesterday", yesterday(null).toString());
	}

	@Test
	void reportAndUnavailableDefinitions()
	{
		Date base = at(2024, 6, 12, 10, 0, 0, 0);
		// The fifth argument marks this definition as an iterator.
		IntervalDefinition it = new IntervalDefinition("interval_iterator", "$iterator", base, base, true);
		ReportIntervalDefinition r = new ReportIntervalDefinition(yesterday("1"), base);
		assertEquals(at(2024, 6, 11, 0, 0, 0, 0), r.getStart());
		// A report definition resolves once against its own base date, so any later argument, even
		// null, gives the same interval.
		assertEquals(r.buildInterval(null), r.buildInterval(at(2000, 1, 1, 0, 0, 0, 0)));
		assertEquals("1", r.getId());
		assertTrue(new ReportIntervalDefinition(it, base).isIterator());

		UnavailableInterval u = new UnavailableInterval("Gone");
		// An unavailable interval builds null, and a report that wraps it passes the null through
		// to its end point.
		assertNull(u.buildInterval(base));
		assertNull(new ReportIntervalDefinition(u, base).getEnd());
	}
}
