/*
 * Holds an immutable range between two dates with an optional id and name. Date values are copied
 * both in the constructor and in the getters, so callers cannot change the range. The class gives
 * the length in whole hours, inclusive containment and overlap. Intervals order by start and then
 * end, with null first, and equality covers all four fields.
 */
package com.sl.surveyor.data;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * An immutable date range. Equal intervals have the same start and end (and id and name, which most
 * intervals leave null).
 */
public class Interval implements Serializable, Comparable<Interval>
{
	private static final long serialVersionUID = 1L;

	private static final long MILLIS_PER_HOUR = 60L * 60L * 1000L;

	private final String id;
	private final String name;
	private final Date start;
	private final Date end;

	public Interval(Date start, Date end)
	{
		this(null, null, start, end);
	}

	/** A named interval; start and end may be null for an open choice such as "Most Recent". */
	public Interval(String id, String name, Date start, Date end)
	{
		this.id = id;
		this.name = name;
		this.start = start == null ? null : new Date(start.getTime());
		this.end = end == null ? null : new Date(end.getTime());
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public Date getStart()
	{
		return start == null ? null : new Date(start.getTime());
	}

	public Date getEnd()
	{
		return end == null ? null : new Date(end.getTime());
	}

	/** The length of the interval in whole hours. */
	public long getHours()
	{
		// Integer division truncates, so a range of 90 minutes gives 1 hour.
		return (end.getTime() - start.getTime()) / MILLIS_PER_HOUR;
	}

	/** True if the date lies within the interval, both ends included. */
	public boolean contains(Date d)
	{
		return !d.before(start) && !d.after(end);
	}

	/** The overlap of the two intervals, or null when they do not overlap. */
	public Interval intersection(Interval other)
	{
		// The overlap starts at the later start and ends at the earlier end; e.g. [10,20] and
		// [15,30] give [15,20]. The result has no id or name.
		long s = Math.max(start.getTime(), other.start.getTime());
		long e = Math.min(end.getTime(), other.end.getTime());
		// Only s > e means no overlap, so touching ranges such as [10,15] and [15,30] give the
		// one-instant interval [15,15].
		if (s > e)
		{
			return null;
		}
		return new Interval(new Date(s), new Date(e));
	}

	@Override
	public int compareTo(Interval o)
	{
		int ret = compareDates(start, o.start);
		return ret != 0 ? ret : compareDates(end, o.end);
	}

	private static int compareDates(Date a, Date b)
	{
		if (a == null || b == null)
		{
			// A null date sorts before any non-null date and two nulls compare equal, so open
			// intervals come first.
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		return a.compareTo(b);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof Interval))
		{
			return false;
		}
		Interval o = (Interval) obj;
		return Objects.equals(start, o.start) && Objects.equals(end, o.end) && Objects.equals(id, o.id)
				&& Objects.equals(name, o.name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(start, end, id, name);
	}

	@Override
	public String toString()
	{
		String range = start + " - " + end;
		return name == null ? range : name + " (" + range + ")";
	}
}
