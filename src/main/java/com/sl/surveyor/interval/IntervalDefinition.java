/*
 * Holds a named rule for two end points and turns a base date into an Interval. buildInterval
 * picks one base instant and passes it to resolve once for the start and once for the end. resolve
 * reads the end point's properties in the order time, then unit, then nothing, and uses the Unit
 * enum to shift and align a Calendar. The end points are held as private copies of Properties, so
 * callers cannot change a definition through the objects they passed in or got back. Intervals
 * sets the id and name later through the package-private setters.
 */
package com.sl.surveyor.interval;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.Interval;

/**
 * A named rule that turns a base date into an Interval. Each end point is described by a set of
 * properties:
 * <ul>
 * <li><code>time=&lt;epoch ms&gt;</code>: a fixed instant;</li>
 * <li><code>unit=MINUTE|HOUR|DAY|WEEK|MONTH|QUARTER|YEAR</code>, <code>offset=&lt;int&gt;</code>
 * (default 0, negative is the past) and <code>align=true|false</code> (default false): the base
 * date moved by offset units and, when aligned, truncated to the start of that unit. An aligned end
 * point is the boundary minus 1 ms, so "yesterday" is start {DAY,-1,align} and end {DAY,0,align};</li>
 * <li>no properties: the base date itself.</li>
 * </ul>
 * With onlySkipWhenEndpointNonBusiness an end point that falls on a Saturday or Sunday moves back
 * day by day to the Friday before, keeping its time of day.
 */
public class IntervalDefinition implements Named, Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String TIME = "time";
	public static final String UNIT = "unit";
	public static final String OFFSET = "offset";
	public static final String ALIGN = "align";

	private String id;
	private String name;
	private Properties startProps;
	private Properties endProps;
	/**
	 * Package-private and without a setter, so ReportIntervalDefinition copies it directly. It
	 * takes part in equals only when at least one of the two definitions has no id.
	 */
	boolean iterator;
	private boolean onlySkipWhenEndpointNonBusiness;

	public IntervalDefinition(String id, String name, Properties startProps, Properties endProps)
	{
		this.id = id;
		this.name = name;
		// A null argument becomes an empty Properties, and resolve turns an empty end point into
		// the base date itself.
		this.startProps = copy(startProps);
		this.endProps = copy(endProps);
	}

	/** A definition with fixed start and end instants. */
	public IntervalDefinition(String id, String name, Date start, Date end)
	{
		// A null date gives an empty end point, which resolves to the base date rather than
		// failing.
		this(id, name, timeProps(start), timeProps(end));
	}

	/** A fixed definition; with iterator true it is the "$iterator" placeholder of a view property. */
	public IntervalDefinition(String id, String name, Date start, Date end, boolean iterator)
	{
		this(id, name, start, end);
		this.iterator = iterator;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Package-private; Intervals assigns the next numeric id here when it stores a definition.
	 */
	void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	void setName(String name)
	{
		this.name = name;
	}

	public boolean isIterator()
	{
		return iterator;
	}

	/** A copy of the start end point's properties. */
	public Properties getStartProperties()
	{
		return copy(startProps);
	}

	/** A copy of the end end point's properties. */
	public Properties getEndProperties()
	{
		return copy(endProps);
	}

	/**
	 * Copies both arguments, so a caller that goes on editing its Properties does not change the
	 * stored rule.
	 */
	void setProperties(Properties start, Properties end)
	{
		this.startProps = copy(start);
		this.endProps = copy(end);
	}

	public boolean isOnlySkipWhenEndpointNonBusiness()
	{
		return onlySkipWhenEndpointNonBusiness;
	}

	public void setOnlySkipWhenEndpointNonBusiness(boolean onlySkipWhenEndpointNonBusiness)
	{
		this.onlySkipWhenEndpointNonBusiness = onlySkipWhenEndpointNonBusiness;
	}

	/**
	 * Builds the interval for the base date; null means now.
	 *
	 * @throws IllegalArgumentException if an end point holds an unknown unit or a malformed number
	 */
	public Interval buildInterval(Date baseDate)
	{
		// The base is fixed once, so with null both end points are measured from the same instant
		// and cannot drift apart.
		Date base = baseDate != null ? baseDate : new Date();
		return new Interval(resolve(startProps, base, false), resolve(endProps, base, true));
	}

	/**
	 * Precedence is time, then unit, then the base date; the weekend step below applies to all
	 * three, including a fixed time.
	 */
	private Date resolve(Properties props, Date base, boolean isEnd)
	{
		Calendar cal = Calendar.getInstance();
		String time = props.getProperty(TIME);
		String unitName = props.getProperty(UNIT);
		if (time != null)
		{
			cal.setTimeInMillis(Long.parseLong(time.trim()));
		}
		else if (unitName != null)
		{
			// " day " becomes DAY. An unknown name makes valueOf throw, and a malformed offset
			// throws NumberFormatException, which is also an IllegalArgumentException.
			Unit unit = Unit.valueOf(unitName.trim().toUpperCase());
			int offset = Integer.parseInt(props.getProperty(OFFSET, "0").trim());
			cal.setTime(base);
			// The offset is applied before truncation, so MONTH with offset -1 and align, taken
			// from mid-month, gives the first of the previous month at 00:00.
			unit.add(cal, offset);
			if (Boolean.parseBoolean(props.getProperty(ALIGN, "false").trim()))
			{
				unit.truncate(cal);
				// Only an aligned end is pulled back: with base Wednesday 14:30, {DAY,0,align}
				// gives Wednesday 00:00 and then Tuesday 23:59:59.999.
				if (isEnd)
				{
					cal.add(Calendar.MILLISECOND, -1);
				}
			}
		}
		else
		{
			cal.setTime(base);
		}
		if (onlySkipWhenEndpointNonBusiness)
		{
			// A Sunday 10:00 takes two steps, through Saturday, to Friday 10:00; a Saturday takes
			// one.
			while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			{
				cal.add(Calendar.DAY_OF_MONTH, -1);
			}
		}
		return cal.getTime();
	}

	private enum Unit
	{
		/**
		 * QUARTER shares the MONTH field with factor 3, so offset -1 moves the date back three
		 * months.
		 */
		MINUTE(Calendar.MINUTE, 1), HOUR(Calendar.HOUR_OF_DAY, 1), DAY(Calendar.DAY_OF_MONTH, 1), WEEK(Calendar.WEEK_OF_YEAR, 1),
		MONTH(Calendar.MONTH, 1), QUARTER(Calendar.MONTH, 3), YEAR(Calendar.YEAR, 1);

		private final int field;
		private final int factor;

		Unit(int field, int factor)
		{
			this.field = field;
			this.factor = factor;
		}

		void add(Calendar cal, int offset)
		{
			// The multiplication is what turns a QUARTER offset of 2 into six months.
			cal.add(field, offset * factor);
		}

		/** Sets cal to the first instant of the unit it lies in. */
		void truncate(Calendar cal)
		{
			// Fields are cleared from the millisecond upward, and each unit stops at its own
			// field, so HOUR keeps the hour and day.
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			if (this == MINUTE)
				return;
			cal.set(Calendar.MINUTE, 0);
			if (this == HOUR)
				return;
			cal.set(Calendar.HOUR_OF_DAY, 0);
			if (this == DAY)
				return;
			if (this == WEEK)
			{
				// Hour and minute are already zero here; this steps back at most six days to the
				// first day of the week for the Calendar's locale.
				while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
				{
					cal.add(Calendar.DAY_OF_MONTH, -1);
				}
				return;
			}
			// The day is set to 1 before the month changes, so a day such as the 31st cannot roll
			// into the next month when the month is set to a shorter one.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			if (this == QUARTER)
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
			else if (this == YEAR)
				cal.set(Calendar.MONTH, Calendar.JANUARY);
		}
	}

	private static Properties timeProps(Date d)
	{
		Properties p = new Properties();
		if (d != null)
		{
			p.setProperty(TIME, Long.toString(d.getTime()));
		}
		return p;
	}

	/**
	 * Copies only entries that have string keys and string values, as stringPropertyNames returns
	 * them.
	 */
	private static Properties copy(Properties p)
	{
		Properties ret = new Properties();
		if (p != null)
		{
			for (String key : p.stringPropertyNames())
			{
				ret.setProperty(key, p.getProperty(key));
			}
		}
		return ret;
	}

	/**
	 * Two definitions that both have an id are equal when id and name match. Otherwise they are
	 * equal when name, iterator flag and both end points match, so a definition built from a
	 * calendar equals a stored one with the same rule.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof IntervalDefinition))
			return false;
		IntervalDefinition o = (IntervalDefinition) obj;
		if (!Objects.equals(name, o.name))
			return false;
		if (hasId() && o.hasId())
			return id.equals(o.id);
		// Properties compare entry by entry, so two rules with the same keys and values match even
		// when they were built separately.
		return iterator == o.iterator && startProps.equals(o.startProps) && endProps.equals(o.endProps);
	}

	private boolean hasId()
	{
		return id != null && id.length() > 0;
	}

	@Override
	public int hashCode()
	{
		// Only the name is hashed; this is consistent with equals, because every branch of equals
		// first requires equal names.
		return Objects.hashCode(name);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
