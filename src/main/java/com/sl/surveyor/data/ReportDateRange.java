/*
 * Pairs two ReportDates for templates. Both textual forms print the start, then " - ", then the
 * end; the plain form uses the canonical yyyyMMdd pattern of ReportDate.
 */
package com.sl.surveyor.data;

import java.util.Date;

/** A start and end date handed to report templates as $daterange. */
public class ReportDateRange
{
	private final ReportDate start;
	private final ReportDate end;

	public ReportDateRange(Date start, Date end)
	{
		// A null start or end becomes the current time through the ReportDate constructor.
		this.start = new ReportDate(start);
		this.end = new ReportDate(end);
	}

	public ReportDate getStart()
	{
		return start;
	}

	public ReportDate getEnd()
	{
		return end;
	}

	/** Format both ends with the given pattern, joined by " - ". */
	public String format(String pattern)
	{
		return start.format(pattern) + " - " + end.format(pattern);
	}

	@Override
	public String toString()
	{
		return start + " - " + end;
	}
}
