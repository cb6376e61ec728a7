/*
 * Holds named string values in insertion order and turns them into a two-column table. copy and
 * toTable both carry over the attributes shared by all Data through setAttributes before filling
 * in the values.
 */
package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Named string values, such as the configuration properties of an object. */
public class PropertyData extends Data
{
	private static final long serialVersionUID = 1L;

	/**
	 * A LinkedHashMap, so iteration, and with it the row order of toTable, follows the order in
	 * which values were put.
	 */
	private final Map<String, String> props = new LinkedHashMap<String, String>();

	public PropertyData(String name)
	{
		super(name);
	}

	/** The values by name (the live map). */
	public Map<String, String> getProps()
	{
		return props;
	}

	@Override
	public int size()
	{
		return props.size();
	}

	@Override
	public PropertyData copy()
	{
		PropertyData ret = new PropertyData(getName());
		ret.setAttributes(this);
		// The copy gets its own map, so later puts on either object don't show in the other.
		ret.props.putAll(props);
		return ret;
	}

	/** A table with a "name" and a "value" column, one row per property. */
	@Override
	public TableData toTable()
	{
		TableData ret = new TableData(getName());
		ret.setAttributes(this);
		ret.addColumn("name", String.class);
		ret.addColumn("value", String.class);
		for (Map.Entry<String, String> e : props.entrySet())
		{
			List<Object> row = new ArrayList<Object>();
			row.add(e.getKey());
			row.add(e.getValue());
			ret.addRow(row);
		}
		return ret;
	}
}
