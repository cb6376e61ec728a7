/*
 * Collects Series as the items of an Array and offers lookups by index or name, Groovy operators,
 * a time span over all points, a grouping by a property and a conversion to one table. Items come
 * from getItems and may be null. Every method here skips null items and casts the rest to Series.
 */
package com.sl.surveyor.data;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** An array of series, such as one series per instance of a system. */
public class SeriesArray extends Array
{
	private static final long serialVersionUID = 1L;

	/** The group-by key of series whose value for the grouping property is not known. */
	public static final String UNKNOWN_KEY = "unknown";

	public SeriesArray(String name)
	{
		super(name);
	}

	public SeriesArray(String name, Series[] series)
	{
		super(name);
		for (Series s : series)
		{
			// Each series goes through add, so both constructors and add(Collection) share the
			// handling of addItem.
			add(s);
		}
	}

	@Override
	public Class<? extends Data> getItemType()
	{
		return Series.class;
	}

	public void add(Series series)
	{
		addItem(series);
	}

	public void add(Collection<Series> series)
	{
		for (Series s : series)
		{
			add(s);
		}
	}

	/** The Groovy {@code <<} operator: add the series. */
	public SeriesArray leftShift(Series series)
	{
		add(series);
		return this;
	}

	/** The series at the index; the Groovy subscript array[i]. */
	public Object getAt(int i)
	{
		return getItem(i);
	}

	/** The series of that name, or null; the Groovy subscript array["name"]. */
	public Object getAt(String name)
	{
		// Delegates to getSeries(name, false), so an unknown name gives null instead of creating a
		// series.
		return getSeries(name);
	}

	public Series getSeries(int i)
	{
		return (Series) getItem(i);
	}

	/** The first series with the name, or null if there is none. */
	public Series getSeries(String name)
	{
		return getSeries(name, false);
	}

	/** The first series with the name; if there is none and create is true, a new empty one is added. */
	public Series getSeries(String name, boolean create)
	{
		// A linear scan with a case-sensitive name match; with duplicate names the earliest series
		// wins.
		for (Data item : getItems())
		{
			if (item != null && name.equals(item.getName()))
			{
				return (Series) item;
			}
		}
		if (!create)
		{
			return null;
		}
		// The new empty series is appended only with create, so a later lookup of the same name
		// finds it.
		Series ret = new Series(name);
		add(ret);
		return ret;
	}

	/** The number of series. */
	public int getCount()
	{
		return size();
	}

	/** The units of the first series that has units, or null. */
	public String getUnits()
	{
		for (Data item : getItems())
		{
			// Series without units are passed over; when series differ in units, the order of the
			// items decides.
			if (item != null && ((Series) item).getUnits() != null)
			{
				return ((Series) item).getUnits();
			}
		}
		return null;
	}

	/** The span from the earliest to the latest point of all series; the interval if there are no points. */
	public Interval getDataInterval()
	{
		Date start = null;
		Date end = null;
		for (Data item : getItems())
		{
			Series s = (Series) item;
			if (s == null || s.size() == 0)
			{
				continue;
			}
			// getFirst and getLast are the earliest and latest points, because Series keeps its
			// points sorted by date.
			Date first = s.getFirst().getDate();
			Date last = s.getLast().getDate();
			start = start == null || first.before(start) ? first : start;
			end = end == null || last.after(end) ? last : end;
		}
		// For example, one series spanning days 1 to 5 and another spanning days 3 to 9 give days
		// 1 to 9. When no series has a point, the array's own interval is returned.
		return start == null ? getInterval() : new Interval(start, end);
	}

	/** Compute the statistics of every series. */
	public void updateStats()
	{
		for (Data item : getItems())
		{
			if (item != null)
			{
				((Series) item).updateStats();
			}
		}
	}

	/**
	 * Group the series by a property. "group" groups by the group the series' object belongs to;
	 * "platformType" by the platform name of its top-level object; any other name by the value of
	 * that property of the series, else of its object, else of its top-level object. Series without
	 * a value go under {@link #UNKNOWN_KEY}.
	 */
	public Grouping groupBy(String propertyName)
	{
		// A LinkedHashMap, so the groups come in the order in which their first series appears.
		Map<Object, ArrayList<Series>> byKey = new LinkedHashMap<Object, ArrayList<Series>>();
		for (Data item : getItems())
		{
			if (item == null)
			{
				continue;
			}
			Series s = (Series) item;
			// For example, series whose "site" values are A, null, A and B give the groups A (two
			// series), unknown (one) and B (one), in that order.
			Object key = groupKey(s, propertyName);
			// A null key is filed under UNKNOWN_KEY, so series without a value share a group with
			// any series whose value is the string "unknown".
			ArrayList<Series> list = byKey.get(key == null ? UNKNOWN_KEY : key);
			if (list == null)
			{
				list = new ArrayList<Series>();
				byKey.put(key == null ? UNKNOWN_KEY : key, list);
			}
			list.add(s);
		}
		Map<Object, Grouping> groups = new LinkedHashMap<Object, Grouping>();
		for (Map.Entry<Object, ArrayList<Series>> e : byKey.entrySet())
		{
			// Each group's list becomes a Grouping, and the map of groups is wrapped in an outer
			// Grouping.
			groups.put(e.getKey(), new Grouping(e.getValue()));
		}
		return new Grouping(groups);
	}

	private static Object groupKey(Series s, String propertyName)
	{
		AnObject obj = s.getObject();
		// With "group" only the series' own group counts; a null group falls under UNKNOWN_KEY.
		if ("group".equals(propertyName))
		{
			return s.getGroup();
		}
		AnObject top = obj == null ? null : obj.getTopLevel();
		if ("platformType".equals(propertyName))
		{
			// The top-level object is preferred over the series' own object. With neither an
			// object nor a platform the key is null.
			AnObject o = top != null ? top : obj;
			return o == null || o.getPlatform() == null ? null : o.getPlatform().getName();
		}
		// The lookup falls back from the series to its object, then to the top-level object; the
		// first non-null value wins.
		Object ret = s.getProperty(propertyName);
		if (ret == null && obj != null)
		{
			ret = obj.getProperty(propertyName);
		}
		if (ret == null && top != null)
		{
			ret = top.getProperty(propertyName);
		}
		return ret;
	}

	@Override
	public TableData toTable()
	{
		return toTable(false, null);
	}

	/**
	 * A table of the values of all series by date. Without transpose: a "time" column and one value
	 * column per series, one row per date. Transposed: a "name" column and one value column per date
	 * (headed by the date in the given format, or its milliseconds if there is none), one row per
	 * series.
	 */
	public TableData toTable(boolean transpose, DateFormat df)
	{
		TableData ret = new TableData(getName());
		ret.setAttributes(this);
		// A TreeSet gathers the dates of all series, sorted and without duplicates, so each date
		// becomes exactly one row, or one column when transposed.
		TreeSet<Date> dates = new TreeSet<Date>();
		List<Map<Date, Number>> valueMaps = new ArrayList<Map<Date, Number>>();
		List<String> names = new ArrayList<String>();
		for (Data item : getItems())
		{
			if (item == null)
			{
				continue;
			}
			Series s = (Series) item;
			// getValueMap(false) keeps missing values, and the HashMap copy gives each series a
			// fast lookup by date.
			Map<Date, Number> m = new HashMap<Date, Number>(s.getValueMap(false));
			valueMaps.add(m);
			names.add(s.getName());
			dates.addAll(m.keySet());
		}
		// For example, series a with points at t1 and t2 and series b with points at t2 and t3
		// give the rows t1, t2 and t3, with the cells (a1, null), (a2, b2) and (null, b3).
		if (!transpose)
		{
			ret.addColumn("time", Date.class);
			for (String n : names)
			{
				ret.addColumn(n, Double.class);
			}
			for (Date d : dates)
			{
				List<Object> row = new ArrayList<Object>();
				row.add(d);
				for (Map<Date, Number> m : valueMaps)
				{
					row.add(toDouble(m.get(d)));
				}
				ret.addRow(row);
			}
		}
		else
		{
			ret.addColumn("name", String.class);
			for (Date d : dates)
			{
				// Without a format, the column header is the date's milliseconds as text.
				ret.addColumn(df == null ? String.valueOf(d.getTime()) : df.format(d), Double.class);
			}
			for (int i = 0; i < names.size(); i++)
			{
				List<Object> row = new ArrayList<Object>();
				row.add(names.get(i));
				for (Date d : dates)
				{
					row.add(toDouble(valueMaps.get(i).get(d)));
				}
				ret.addRow(row);
			}
		}
		return ret;
	}

	private static Double toDouble(Number n)
	{
		return n == null ? null : n.doubleValue();
	}
}
