/*
 * Freezes a definition for one report: the constructor copies the rule and flags of the source
 * definition and resolves its interval once. After that, buildInterval ignores its argument and
 * returns the stored result.
 */
package com.sl.surveyor.interval;

import java.util.Date;

import com.sl.surveyor.data.Interval;

/**
 * An interval definition fixed for one report run: the interval is built once from the report's
 * base date, so every function of the report sees the same start and end.
 */
public class ReportIntervalDefinition extends IntervalDefinition
{
	private static final long serialVersionUID = 1L;

	private final Interval interval;

	public ReportIntervalDefinition(IntervalDefinition def, Date baseDate)
	{
		// The copies made by the getters are copied again by the super constructor; the result
		// keeps the source's id and name and so equals it.
		super(def.getId(), def.getName(), def.getStartProperties(), def.getEndProperties());
		this.iterator = def.isIterator();
		setOnlySkipWhenEndpointNonBusiness(def.isOnlySkipWhenEndpointNonBusiness());
		// If the source is an UnavailableInterval, this is null, and getStart and getEnd then
		// return null.
		this.interval = def.buildInterval(baseDate);
	}

	/** The interval fixed at construction, whatever the base date. */
	@Override
	public Interval buildInterval(Date baseDate)
	{
		return interval;
	}

	/** The start of the fixed interval, or null when the definition could not be built. */
	public Date getStart()
	{
		return interval == null ? null : interval.getStart();
	}

	public Date getEnd()
	{
		return interval == null ? null : interval.getEnd();
	}
}
