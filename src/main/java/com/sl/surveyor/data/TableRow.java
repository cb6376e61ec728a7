/*
 * Extends ArrayList with lookup by column name against a name list held by reference, so the
 * owning table's renames, inserts and moves of columns change which cell a given name resolves to.
 */
package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A row of cells that can also be read by column name, as the rows of a {@link TableData} are. */
public class TableRow extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The table's own list, not a copy; TableData edits it in place.
	 */
	private final List<String> columnNames;

	/** A row of the cells under the given column names (the list is kept, not copied). */
	public TableRow(List<String> columnNames, Collection<?> cells)
	{
		super(cells);
		this.columnNames = columnNames;
	}

	/** The cell in the named column (matched ignoring case), or null if there is no such column. */
	public Object getAt(String columnName)
	{
		for (int i = 0; i < columnNames.size(); i++)
		{
			if (columnNames.get(i).equalsIgnoreCase(columnName))
			{
				// A matched column that lies beyond the end of a short row reads as null instead
				// of throwing.
				return i < size() ? get(i) : null;
			}
		}
		return null;
	}
}
