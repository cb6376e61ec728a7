/*
 * An immutable pair of a date and a double value; the int constructor widens its value to double.
 */
package com.sl.surveyor.data;

import java.io.Serializable;
import java.util.Date;

/** One point of a {@link Series}: a date and a value. */
public class DataPoint implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Date date;
	private final double value;

	public DataPoint(Date date, double value)
	{
		this.date = date;
		this.value = value;
	}

	public DataPoint(Date date, int value)
	{
		this(date, (double) value);
	}

	public Date getDate()
	{
		return date;
	}

	public double getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		// Renders as epoch milliseconds and the value, separated by a comma.
		return date.getTime() + "," + value;
	}
}
