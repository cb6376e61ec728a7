/*
 * Keeps an ordered list of Data items and derives size, dates, tables and HTML from them, skipping
 * null items. copy and newInstance build an empty array of the runtime class by reflection and
 * then fill it. collapseContents flattens an array of arrays into the most specific array class
 * that fits all of their items. Each result takes this array's name, object, metric, interval and
 * properties through setAttributes.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * A named list of data items. The subclasses hold items of one type ({@link #getItemType()}); a plain
 * Array may hold any.
 */
public class Array extends Data
{
	private static final long serialVersionUID = 1L;

	/**
	 * May hold null items, which most of the methods below skip.
	 */
	private final List<Data> items = new ArrayList<Data>();

	public Array(String name)
	{
		super(name);
	}

	/** The items (live). */
	public List<Data> getItems()
	{
		return items;
	}

	public Data getItem(int i)
	{
		return items.get(i);
	}

	public void addItem(Data item)
	{
		items.add(item);
	}

	public boolean removeItem(Data item)
	{
		return items.remove(item);
	}

	/** The type of the items: Data for a plain array. */
	public Class<? extends Data> getItemType()
	{
		return Data.class;
	}

	/** A new, empty array of the same class with the same name. */
	public Array newInstance()
	{
		try
		{
			// Needs a public constructor on the runtime class that takes just the name; a subclass
			// without one makes this method, and so copy, throw IllegalStateException.
			return getClass().getConstructor(String.class).newInstance(getName());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot create an empty " + getClass().getSimpleName(), e);
		}
	}

	/** Drop the items that hold no data. */
	public void removeEmpties()
	{
		// Null items are dropped too, so afterwards every remaining item holds data.
		items.removeIf(item -> item == null || !item.hasData());
	}

	/** The number of items. */
	@Override
	public int size()
	{
		return items.size();
	}

	/** True if any item holds data. */
	@Override
	public boolean hasData()
	{
		for (Data item : items)
		{
			if (item != null && item.hasData())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Flatten one level: if every item is itself an array, return a new array (of the type that holds
	 * their items, with this array's attributes) of all their items; otherwise this array.
	 */
	public Data collapseContents()
	{
		if (items.isEmpty())
		{
			return this;
		}
		Class<? extends Data> innerType = null;
		for (Data item : items)
		{
			// A single item that is not an array, null included, leaves the array as it is.
			if (!(item instanceof Array))
			{
				return this;
			}
			Class<? extends Data> t = ((Array) item).getItemType();
			// Keeps the shared item type while all inner arrays agree, and falls back to Data once
			// two of them differ, which yields a plain Array below. Two SeriesArray items give
			// Series and so a SeriesArray; a SeriesArray beside a TableArray gives Data.
			innerType = innerType == null || innerType == t ? t : Data.class;
		}
		Array ret;
		if (innerType == Series.class)
		{
			ret = new SeriesArray(getName());
		}
		else if (innerType == TableData.class)
		{
			ret = new TableArray(getName());
		}
		else if (innerType == Html.class)
		{
			ret = new HtmlArray(getName());
		}
		else if (innerType == PropertyData.class)
		{
			ret = new PropertyArray(getName());
		}
		else if (innerType == CategoryData.class)
		{
			ret = new CategoryArray(getName());
		}
		else if (innerType == SeriesArray.class)
		{
			ret = new MultiSeriesArray(getName());
		}
		else
		{
			ret = new Array(getName());
		}
		ret.setAttributes(this);
		for (Data item : items)
		{
			// The inner items are added by reference, not copied, so they stay shared with the
			// inner arrays.
			ret.items.addAll(((Array) item).items);
		}
		return ret;
	}

	/** The dates of all items, in order, without repeats. */
	@Override
	public Collection<Date> getDates()
	{
		// A TreeSet sorts the dates and drops the duplicates that several items share.
		TreeSet<Date> ret = new TreeSet<Date>();
		for (Data item : items)
		{
			if (item != null)
			{
				ret.addAll(item.getDates());
			}
		}
		return ret;
	}

	@Override
	public Array copy()
	{
		// Goes through newInstance so the copy has the same runtime class; each item is copied by
		// its own copy method.
		Array ret = newInstance();
		ret.setAttributes(this);
		for (Data item : items)
		{
			ret.items.add(item == null ? null : item.copy());
		}
		return ret;
	}

	/**
	 * The rows of the items' tables, one after the other. The columns are those of all the tables,
	 * matched by name, in the order they first appear.
	 */
	@Override
	public TableData toTable()
	{
		TableData ret = new TableData(getName());
		ret.setAttributes(this);
		for (Data item : items)
		{
			if (item == null)
			{
				continue;
			}
			TableData t = item.toTable();
			// target maps each column of the item's table to its column in the merged table.
			// Tables with columns [time, cpu] and then [time, mem] give [time, cpu, mem], and the
			// second table's rows leave cpu empty.
			int[] target = new int[t.getColumnCount()];
			for (int c = 0; c < t.getColumnCount(); c++)
			{
				int col = ret.getColumnNum(t.getColumnName(c));
				if (col < 0)
				{
					// A new column takes its class from the first table that has it.
					ret.addColumn(t.getColumnName(c), t.getColumnClass(c));
					col = ret.getColumnCount() - 1;
				}
				target[c] = col;
			}
			for (int r = 0; r < t.getRowCount(); r++)
			{
				// Each source row becomes a new row at the end, filled only in the mapped columns.
				ret.addEmptyRow();
				int row = ret.getRowCount() - 1;
				for (int c = 0; c < target.length; c++)
				{
					ret.setCell(row, target[c], t.getCell(r, c));
				}
			}
		}
		return ret;
	}

	/** The renderings of the items, one after the other. */
	@Override
	public String toString(ViewLogger vl)
	{
		StringBuilder sb = new StringBuilder();
		for (Data item : items)
		{
			if (item != null)
			{
				// Every rendering is followed by a line break, including the last one.
				sb.append(item.toString(vl)).append("<br/>");
			}
		}
		return sb.toString();
	}
}
