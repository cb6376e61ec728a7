/*
 * Declares an Array whose items are tables, and reports TableData as the item type through
 * getItemType.
 */
package com.sl.surveyor.data;

/** An array of tables; {@link #toTable()} concatenates their rows. */
public class TableArray extends Array
{
	private static final long serialVersionUID = 1L;

	public TableArray(String name)
	{
		super(name);
	}

	@Override
	public Class<? extends Data> getItemType()
	{
		return TableData.class;
	}
}
