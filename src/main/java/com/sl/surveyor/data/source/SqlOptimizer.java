/*
 * Builds SQL text from the distinct names of a collection of objects. The constructor fixes the
 * name list once, and every rendering method reads that same list, quoting each name through a
 * shared helper that doubles embedded single quotes.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Template helper, bound as "condition" in the properties of an object-data query. It renders the
 * names of the queried objects as a SQL condition, e.g. {@code $condition.in("s.name")} gives
 * {@code s.name IN ('a','b')}. Lists longer than {@link #MAX_IN_LIST} names are split into
 * several IN lists joined by OR, because some databases limit the length of an IN list.
 */
public class SqlOptimizer
{
	/** The longest IN list rendered in one piece. */
	public static final int MAX_IN_LIST = 1000;

	private final List<String> names;

	public SqlOptimizer(Collection<AnObject> objects)
	{
		// The LinkedHashSet drops repeated names but keeps first-seen order, so an object listed
		// twice appears once in every rendered list.
		Set<String> unique = new LinkedHashSet<String>();
		// A null collection leaves the list empty, so in and or both return 1=0.
		if (objects != null)
		{
			for (AnObject o : objects)
			{
				unique.add(o.getName());
			}
		}
		names = new ArrayList<String>(unique);
	}

	/** The quoted, comma-separated names: {@code 'a','b'}. */
	public String getNames()
	{
		return quote(names);
	}

	/** {@code column IN ('a','b')}, split into OR-ed lists when long; {@code 1=0} when there are no objects. */
	public String in(String column)
	{
		if (names.isEmpty())
		{
			// 1=0 is always false, so an empty set matches no rows instead of rendering an invalid
			// empty IN list.
			return "1=0";
		}
		StringBuilder sb = new StringBuilder();
		int parts = 0;
		// Steps through the list in chunks of MAX_IN_LIST; for example, 2500 names give sublists
		// [0,1000), [1000,2000) and [2000,2500), so three IN lists and parts ends at 3.
		for (int i = 0; i < names.size(); i += MAX_IN_LIST)
		{
			if (parts++ > 0)
			{
				sb.append(" OR ");
			}
			sb.append(column).append(" IN (").append(quote(names.subList(i, Math.min(i + MAX_IN_LIST, names.size()))))
					.append(')');
		}
		// With more than one part, the OR chain is wrapped so that it stays one condition when the
		// template ANDs it with others.
		return parts > 1 ? "(" + sb + ")" : sb.toString();
	}

	/** {@code (column = 'a' OR column = 'b')}; {@code 1=0} when there are no objects. */
	public String or(String column)
	{
		if (names.isEmpty())
		{
			return "1=0";
		}
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < names.size(); i++)
		{
			if (i > 0)
			{
				sb.append(" OR ");
			}
			sb.append(column).append(" = ").append(quote(names.get(i)));
		}
		return sb.append(')').toString();
	}

	@Override
	public String toString()
	{
		return getNames();
	}

	private static String quote(List<String> values)
	{
		StringBuilder sb = new StringBuilder();
		for (String v : values)
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			sb.append(quote(v));
		}
		return sb.toString();
	}

	/** A SQL string literal; embedded quotes are doubled. */
	private static String quote(String value)
	{
		// For example, O'Neil renders as 'O''Neil'.
		return "'" + value.replace("'", "''") + "'";
	}
}
