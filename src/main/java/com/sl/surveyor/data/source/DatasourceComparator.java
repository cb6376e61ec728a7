/*
 * Compares datasource names with String.CASE_INSENSITIVE_ORDER and negates the result when
 * descending, so "alpha" sorts before "Beta" in ascending order.
 */
package com.sl.surveyor.data.source;

import java.util.Comparator;

/** Sorts datasources by name, ignoring case. */
public class DatasourceComparator implements Comparator<Datasource>
{
	private final boolean descending;

	public DatasourceComparator(boolean descending)
	{
		this.descending = descending;
	}

	@Override
	public int compare(Datasource o1, Datasource o2)
	{
		int ret = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
		return descending ? -ret : ret;
	}
}
