/*
 * Forms a tree of series: a leaf keeps its list, a branch maps keys to child groupings, and
 * getItems flattens either kind into one collection.
 */
package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The result of grouping series: either a leaf holding series, or groups of further groupings by
 * key.
 */
public class Grouping
{
	private final List<Series> leaves;
	private final Map<Object, Grouping> groups;

	public Grouping(ArrayList<Series> leaves)
	{
		this.leaves = leaves;
		// A leaf has an empty group map, which getItems uses to tell it from a branch.
		this.groups = Collections.emptyMap();
	}

	public Grouping(Map<Object, Grouping> groups)
	{
		this.leaves = Collections.emptyList();
		this.groups = groups;
	}

	/** The keys of the groups (none for a leaf). */
	public Collection<Object> getKeys()
	{
		return groups.keySet();
	}

	/** The grouping under the key; an empty grouping if there is none. */
	public Grouping get(Object key)
	{
		Grouping ret = groups.get(key);
		// The empty grouping is new on each call and is not stored, so filling it does not change
		// this one.
		return ret != null ? ret : new Grouping(new ArrayList<Series>());
	}

	/** The series of a leaf, or all the series of the groups. */
	public Collection<Series> getItems()
	{
		if (groups.isEmpty())
		{
			return leaves;
		}
		List<Series> ret = new ArrayList<Series>();
		for (Grouping g : groups.values())
		{
			// Collects recursively, in the map's iteration order.
			ret.addAll(g.getItems());
		}
		return ret;
	}
}
