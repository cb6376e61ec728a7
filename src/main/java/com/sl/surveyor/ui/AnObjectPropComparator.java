/*
 * Comparator for sorting object rows by a column: valueOf picks the column's value and
 * compareValues ranks it, and compare flips the sign for descending order.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.AnObject;

import java.util.Comparator;

/**
 * Orders objects by a column of the object list: "name", "platform" (the platform's name) or any
 * other property. Missing values come first; numbers compare as numbers, other values as text
 * ignoring case. Descending reverses the order.
 */
public class AnObjectPropComparator implements Comparator<Object>
{
	private final boolean ascending;

	private final String prop;

	public AnObjectPropComparator(boolean ascending, String prop)
	{
		this.ascending = ascending;
		this.prop = prop;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		// Both arguments are cast, so only AnObject instances may be compared; anything else
		// throws ClassCastException.
		int ret = compareValues(valueOf((AnObject) o1), valueOf((AnObject) o2));
		return ascending ? ret : -ret;
	}

	private Object valueOf(AnObject o)
	{
		if ("name".equals(prop))
		{
			return o.getName();
		}
		if ("platform".equals(prop))
		{
			return o.getPlatform() == null ? null : o.getPlatform().getName();
		}
		return o.getProperty(prop);
	}

	private static int compareValues(Object v1, Object v2)
	{
		if (v1 == null || v2 == null)
		{
			// Null sorts before any value and two nulls are equal; after the flip in compare,
			// nulls come last in descending order.
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		if (v1 instanceof Number && v2 instanceof Number)
		{
			return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
		}
		// Mixed types, such as 10 and "9", compare as text, so "10" comes before "9".
		return String.CASE_INSENSITIVE_ORDER.compare(v1.toString(), v2.toString());
	}
}
