/*
 * Array whose items are series arrays, with the methods Groovy scripts use on it: << to append,
 * subscript access, lookup by name, and a pass that computes the statistics of every series.
 */
package com.sl.surveyor.data;

/** An array of series arrays, such as one series array per object. */
public class MultiSeriesArray extends Array
{
	private static final long serialVersionUID = 1L;

	public MultiSeriesArray(String name)
	{
		super(name);
	}

	@Override
	public Class<? extends Data> getItemType()
	{
		return SeriesArray.class;
	}

	/** The Groovy {@code <<} operator: add the series array. */
	public MultiSeriesArray leftShift(SeriesArray array)
	{
		addItem(array);
		// Returning this lets scripts chain appends, as in msa << a << b.
		return this;
	}

	/** The series array at the index; the Groovy subscript msa[i]. */
	public Object getAt(int i)
	{
		return getItem(i);
	}

	/** The first series array with the name, or null. */
	public Object getBy(String name)
	{
		// Null items are skipped; when several items share the name, the first in item order is
		// returned.
		for (Data item : getItems())
		{
			if (item != null && name.equals(item.getName()))
			{
				return item;
			}
		}
		return null;
	}

	/** Compute the statistics of every series. */
	public void updateStats()
	{
		for (Data item : getItems())
		{
			if (item != null)
			{
				((SeriesArray) item).updateStats();
			}
		}
	}
}
