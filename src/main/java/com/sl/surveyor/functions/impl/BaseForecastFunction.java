/*
 * Supplies the timing helpers that forecasting subclasses use to place projected points. A
 * subclass reads the preset summary type and classifies it, or the point size in milliseconds,
 * into a calendar unit or DEFAULT. With that unit it aligns timestamps to unit boundaries, steps
 * from point to point, counts empty slots between timestamps as gaps, and turns a projection
 * length in days into a number of points. Calendar units are handled with java.util.Calendar in
 * the default time zone and locale.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.util.Pair;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Base of the forecasting functions. Projected points are spaced by the point size of the input
 * (the summary type, in seconds). Point sizes of a day or more follow the calendar (days, weeks,
 * months, quarters, years) instead of a fixed number of milliseconds, so that months and daylight
 * saving changes keep the points on their boundaries.
 */
public abstract class BaseForecastFunction extends SimpleFunction
{
	/** How the timestamps of consecutive points advance. DEFAULT adds the point size. */
	public enum POINT_SIZE_TYPE
	{
		DEFAULT, DAY, WEEK, MONTH, QUARTER, YEAR
	}

	private static final String SUMMARY_TYPE = "summary-type";
	/**
	 * One day in milliseconds, used to test whether a point size is a whole number of days.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/**
	 * The average year, so a month counts as 30.4375 days and a quarter as 91.3125 days.
	 */
	private static final double DAYS_PER_YEAR = 365.25;

	public BaseForecastFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	/**
	 * The point size as chosen in the view (the preset summary type), or null if it is not fixed
	 * there and must be derived from the data.
	 */
	protected String getProjectionPointSizeProperty()
	{
		PropertyDef pd = props.get(SUMMARY_TYPE);
		// Only a PRESET summary type that has a value counts. Any other mode returns null, so the
		// caller derives the point size from the data.
		if (pd == null || pd.getMode() != PropertyMode.PRESET || pd.getPropertyValue() == null)
		{
			return null;
		}
		return pd.getPropertyValue().toString().trim();
	}

	/**
	 * The calendar unit named by the point size choice (day, week, month, quarter, year, also as
	 * daily, weekly, ...), else the unit whose length the point size has; DEFAULT for anything
	 * shorter than a day or of no calendar length.
	 */
	protected POINT_SIZE_TYPE getProjectedPointSizeType(String prop, long pointSizeMs)
	{
		if (prop != null)
		{
			// Names are checked before lengths, so "monthly" gives MONTH whatever pointSizeMs is.
			// "daily" needs its own test because it does not start with "day".
			String p = prop.toLowerCase();
			if (p.startsWith("day") || p.equals("daily"))
			{
				return POINT_SIZE_TYPE.DAY;
			}
			if (p.startsWith("week"))
			{
				return POINT_SIZE_TYPE.WEEK;
			}
			if (p.startsWith("month"))
			{
				return POINT_SIZE_TYPE.MONTH;
			}
			if (p.startsWith("quarter"))
			{
				return POINT_SIZE_TYPE.QUARTER;
			}
			if (p.startsWith("year"))
			{
				return POINT_SIZE_TYPE.YEAR;
			}
		}
		// For example, 604800000 ms is exactly 7 days and gives WEEK. 36 hours leaves a remainder
		// and gives DEFAULT. 30 days gives MONTH and 91 days gives QUARTER, while 10 days matches
		// no unit and gives DEFAULT.
		long days = pointSizeMs / DAY_MS;
		if (pointSizeMs % DAY_MS != 0 || days == 0)
		{
			return POINT_SIZE_TYPE.DEFAULT;
		}
		if (days == 1)
		{
			return POINT_SIZE_TYPE.DAY;
		}
		if (days == 7)
		{
			return POINT_SIZE_TYPE.WEEK;
		}
		if (days >= 28 && days <= 31)
		{
			return POINT_SIZE_TYPE.MONTH;
		}
		if (days >= 89 && days <= 92)
		{
			return POINT_SIZE_TYPE.QUARTER;
		}
		if (days == 365 || days == 366)
		{
			return POINT_SIZE_TYPE.YEAR;
		}
		return POINT_SIZE_TYPE.DEFAULT;
	}

	/**
	 * The start of the unit that holds ts (start), or the start of the next unit unless ts is
	 * already on a boundary (end). DEFAULT leaves ts unchanged.
	 */
	protected long getAlignedTimeStamp(long ts, POINT_SIZE_TYPE t, boolean start)
	{
		if (t == POINT_SIZE_TYPE.DEFAULT)
		{
			return ts;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);
		// Clearing the time of day makes every calendar unit start at local midnight.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		switch (t)
		{
			case WEEK:
				// Moving to the first day of the week can land after ts. The week is then stepped
				// back, so the floor is never later than ts.
				cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
				if (cal.getTimeInMillis() > ts)
				{
					cal.add(Calendar.WEEK_OF_YEAR, -1);
				}
				break;
			case MONTH:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case QUARTER:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				// Months are numbered from 0, so integer division maps May (4) to April (3), the
				// first month of its quarter.
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
				break;
			case YEAR:
				cal.set(Calendar.DAY_OF_YEAR, 1);
				break;
			default:
				break;
		}
		long floor = cal.getTimeInMillis();
		// For an end, a ts already on a boundary is kept. Otherwise the next boundary is one unit
		// after the floor; 0 is passed because calendar units ignore the point size.
		if (start || floor == ts)
		{
			return floor;
		}
		return incrementTimeStamp(floor, 0, t);
	}

	/**
	 * The timestamp of the next point: ts plus the point size, or plus one calendar unit.
	 */
	protected long incrementTimeStamp(long ts, long pointSizeMs, POINT_SIZE_TYPE t)
	{
		if (t == POINT_SIZE_TYPE.DEFAULT)
		{
			return ts + pointSizeMs;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);
		switch (t)
		{
			case DAY:
				// Adding calendar fields instead of milliseconds keeps points at local midnight
				// across daylight saving changes and months of different lengths.
				cal.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case WEEK:
				cal.add(Calendar.WEEK_OF_YEAR, 1);
				break;
			case MONTH:
				cal.add(Calendar.MONTH, 1);
				break;
			case QUARTER:
				cal.add(Calendar.MONTH, 3);
				break;
			case YEAR:
				cal.add(Calendar.YEAR, 1);
				break;
			default:
				break;
		}
		return cal.getTimeInMillis();
	}

	/**
	 * Counts the point slots in [from, to) and, if there are any, records them as a gap (index,
	 * count). Returns the count.
	 */
	protected int addDataGap(List<Pair<Integer, Integer>> gaps, int index, long pointSizeMs, POINT_SIZE_TYPE t, long from, long to)
	{
		int count = 0;
		// For example, DEFAULT with a one-hour size from 0 to 3 hours counts the slots at 0, 1 and
		// 2 hours, giving 3.
		for (long ts = from; ts < to; ts = incrementTimeStamp(ts, pointSizeMs, t))
		{
			count++;
			// A point size of zero or less would never move ts forward, so the loop stops after
			// one slot.
			if (t == POINT_SIZE_TYPE.DEFAULT && pointSizeMs <= 0)
			{
				break;
			}
		}
		if (count > 0)
		{
			gaps.add(new Pair<Integer, Integer>(index, count));
		}
		return count;
	}

	/**
	 * The number of points that cover the given number of days.
	 */
	protected long getProjectionSizePoints(double days, long pointSizeMs, POINT_SIZE_TYPE t)
	{
		switch (t)
		{
			case DAY:
				return Math.round(days);
			case WEEK:
				return Math.round(days / 7);
			case MONTH:
				// For example, 30 days gives 30 / 30.4375 ≈ 0.99, which rounds to 1 month. As
				// weeks the same 30 days gives 4.29, which rounds to 4.
				return Math.round(days / (DAYS_PER_YEAR / 12));
			case QUARTER:
				return Math.round(days / (DAYS_PER_YEAR / 4));
			case YEAR:
				return Math.round(days / DAYS_PER_YEAR);
			default:
				// For example, 30 days with a 6-hour point size gives 30 × 86400000 / 21600000 =
				// 120 points. A point size of zero or less gives 0 points instead of dividing by
				// it.
				return pointSizeMs <= 0 ? 0 : Math.round(days * DAY_MS / pointSizeMs);
		}
	}
}
