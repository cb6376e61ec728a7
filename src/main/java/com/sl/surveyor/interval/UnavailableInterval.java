/*
 * Stands in for an interval that a view names but no stored definition has; it has no id and empty
 * end points, and it resolves to no interval.
 */
package com.sl.surveyor.interval;

import java.util.Date;
import java.util.Properties;

import com.sl.surveyor.data.Interval;
import com.sl.surveyor.functions.Unavailable;

/**
 * Stands for an interval a view refers to by a name that no stored definition has.
 */
public class UnavailableInterval extends IntervalDefinition implements Unavailable
{
	private static final long serialVersionUID = 1L;

	public UnavailableInterval(String name)
	{
		// With a null id, equals compares name, iterator flag and the empty end points.
		super(null, name, new Properties(), new Properties());
	}

	/** There is no rule to build from, so there is no interval. */
	@Override
	public Interval buildInterval(Date baseDate)
	{
		return null;
	}
}
