/*
 * Wraps a snapshot of a date for report templates. The constructor and getDate copy the Date, so
 * neither the caller's Date nor a returned one can change it, and every textual form, the field
 * getters and toString included, goes through format.
 */
package com.sl.surveyor.data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date handed to report templates. Printed as is ($date) it gives the canonical form yyyyMMdd, so
 * that file and folder names built from it sort by date; templates can ask for other forms with
 * $date.format("pattern") or the field getters.
 */
public class ReportDate
{
	public static final String CANONICAL_FORMAT = "yyyyMMdd";

	private final Date date;

	/** The current date and time. */
	public ReportDate()
	{
		this(new Date());
	}

	public ReportDate(Date date)
	{
		// A null date means the current time, so a template always gets a usable date.
		this.date = date == null ? new Date() : new Date(date.getTime());
	}

	public Date getDate()
	{
		return new Date(date.getTime());
	}

	public long getTime()
	{
		return date.getTime();
	}

	/** Format the date with the given SimpleDateFormat pattern. */
	public String format(String pattern)
	{
		// A new formatter is built on every call, so no SimpleDateFormat instance is shared
		// between calls. It uses the default locale, which decides the month name in getMonth, and
		// an invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(date);
	}

	public String getYear()
	{
		return format("yyyy");
	}

	public String getMonth()
	{
		return format("MMMM");
	}

	public String getDay()
	{
		return format("dd");
	}

	@Override
	public String toString()
	{
		return format(CANONICAL_FORMAT);
	}
}
