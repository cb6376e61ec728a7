/*
 * Holds a named table as parallel lists of column names and column classes, plus TableRow objects
 * that share the live column-name list, so a rename is seen at once by every row's lookup by name.
 * Column edits (add, remove, move) change the name list, the class list and every row's cells in
 * step, so that a cell index stays equal to its column index. Rows may still be shorter than the
 * column count, so every reader treats a missing cell as null. The Data overrides compute sum and
 * average over the last numeric column and collect dates from the first Date column. toString
 * renders the table as HTML with escaped text.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A table of typed columns and rows of cells. Column names are matched ignoring case. Every row is a
 * {@link TableRow} of this table.
 */
public class TableData extends Data implements Iterable<List<?>>
{
	private static final long serialVersionUID = 1L;

	/** The part of a table whose entries are rendered as links. */
	public enum TableSegment
	{
		COLUMNS
	}

	/**
	 * This same list object is handed to every TableRow, so rows resolve names against the current
	 * columns; it is changed in place and never replaced.
	 */
	private final List<String> columnNames = new ArrayList<String>();
	/**
	 * Kept the same length and order as columnNames; valueColumn and getDates pick their columns
	 * by these declared types.
	 */
	private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();
	private final List<TableRow> rows = new ArrayList<TableRow>();
	/**
	 * Joined with spaces into every td tag by toString.
	 */
	private final List<String> cellStyleScripts = new ArrayList<String>();
	/**
	 * Null until set; this class only stores and returns it.
	 */
	private TableSegment linkSegment;

	public TableData(String name)
	{
		super(name);
	}

	public TableData(String name, AnObject object)
	{
		super(name);
		setObject(object);
	}

	/** A copy of the other table's attributes and columns, and of its rows if copyRows is true. */
	public TableData(TableData other, boolean copyRows)
	{
		super(other.getName());
		setAttributes(other);
		columnNames.addAll(other.columnNames);
		columnClasses.addAll(other.columnClasses);
		cellStyleScripts.addAll(other.cellStyleScripts);
		linkSegment = other.linkSegment;
		if (copyRows)
		{
			for (TableRow row : other.rows)
			{
				// Each copied row is tied to the copy's own name list, so a later rename on the
				// copy does not reach the original's rows.
				rows.add(new TableRow(columnNames, row));
			}
		}
	}

	// ---------------------------------------------------------------- columns

	/** Add a column at the end; existing rows get a null cell. */
	public void addColumn(String name, Class<?> type)
	{
		addColumn(name, type, columnNames.size(), null);
	}

	/** Insert a column at the index; existing rows get the default value in it. */
	public void addColumn(String name, Class<?> type, int index, Object defaultValue)
	{
		columnNames.add(index, name);
		columnClasses.add(index, type);
		for (TableRow row : rows)
		{
			// Pads a short row up to the index so that add(index, …) stays in range; for example,
			// a 1-cell row with index 3 gets two nulls and then the default at position 3.
			while (row.size() < index)
			{
				row.add(null);
			}
			row.add(index, defaultValue);
		}
	}

	/** Add the columns in the order of the map, skipping those that exist already. */
	public void addColumns(Map<String, Class<?>> columns)
	{
		for (Map.Entry<String, Class<?>> e : columns.entrySet())
		{
			// The lookup ignores case, so a key that differs from an existing column only in case
			// counts as present and is skipped.
			if (getColumnNum(e.getKey()) < 0)
			{
				addColumn(e.getKey(), e.getValue());
			}
		}
	}

	public int getColumnCount()
	{
		return columnNames.size();
	}

	public String getColumnName(int col)
	{
		return columnNames.get(col);
	}

	/** A copy of the column names, in order. */
	public List<String> getColumnNames()
	{
		return new ArrayList<String>(columnNames);
	}

	/** The index of the column, matched ignoring case; -1 if there is none. */
	public int getColumnNum(String name)
	{
		for (int i = 0; i < columnNames.size(); i++)
		{
			if (columnNames.get(i).equalsIgnoreCase(name))
			{
				return i;
			}
		}
		return -1;
	}

	public Class<?> getColumnClass(int col)
	{
		return columnClasses.get(col);
	}

	/** Remove the named column and its cells; nothing happens if there is no such column. */
	public void removeColumn(String name)
	{
		int col = getColumnNum(name);
		if (col >= 0)
		{
			removeColumn(col);
		}
	}

	public void removeColumn(int col)
	{
		columnNames.remove(col);
		columnClasses.remove(col);
		for (TableRow row : rows)
		{
			// A row shorter than the column has no cell there to drop.
			if (col < row.size())
			{
				row.remove(col);
			}
		}
	}

	public void renameColumn(int col, String newName)
	{
		columnNames.set(col, newName);
	}

	public void renameColumn(String oldName, String newName)
	{
		int col = getColumnNum(oldName);
		if (col < 0)
		{
			throw new IllegalArgumentException("No column named " + oldName + " in " + getName());
		}
		renameColumn(col, newName);
	}

	/** Move a column to another index; -1 means the last position. */
	public void moveColumn(int from, int to)
	{
		if (to < 0)
		{
			// A negative target becomes the last index; the list keeps its size across the
			// remove-and-insert, so this is also the last position afterwards.
			to = columnNames.size() - 1;
		}
		if (from == to)
		{
			return;
		}
		// Removes the entry, then inserts it at "to" in the shortened list: moving 0 to 2 in
		// [a,b,c,d] gives [b,c,a,d].
		columnNames.add(to, columnNames.remove(from));
		columnClasses.add(to, columnClasses.remove(from));
		for (TableRow row : rows)
		{
			// Pads each row to the full column count first, so that remove(from) and add(to, …)
			// are both in range.
			while (row.size() < columnNames.size())
			{
				row.add(null);
			}
			row.add(to, row.remove(from));
		}
	}

	// ---------------------------------------------------------------- rows

	/** Add a copy of the cells as a new row. */
	public void addRow(List<?> cells)
	{
		// The cell count is not matched to the columns; missing cells read as null and extra cells
		// are not rendered.
		rows.add(new TableRow(columnNames, cells));
	}

	/** Add a row of empty cells. */
	public void addEmptyRow()
	{
		// nCopies supplies one null for each current column.
		rows.add(new TableRow(columnNames, Collections.nCopies(columnNames.size(), null)));
	}

	/** Append copies of the other table's rows. */
	public void add(TableData other)
	{
		for (TableRow row : other.rows)
		{
			// Cells are placed by position, not by column name, so they line up only when both
			// tables have the same column order.
			addRow(row);
		}
	}

	public int getRowCount()
	{
		return rows.size();
	}

	/** The row (live). */
	public List<Object> getRow(int row)
	{
		// Changes to the returned list change the table.
		return rows.get(row);
	}

	/** The row (live); the Groovy subscript table[row]. */
	public List<Object> getAt(int row)
	{
		return rows.get(row);
	}

	public Object getAt(int row, int col)
	{
		return getCell(row, col);
	}

	/** The rows (live). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<List> getTableRows()
	{
		// The raw cast exposes the internal row list itself, so edits to it change this table.
		return (List) rows;
	}

	/** Remove the rows from..to, both included; a negative "to" means the last row. */
	public void removeRows(int from, int to)
	{
		if (to < 0)
		{
			to = rows.size() - 1;
		}
		if (from <= to)
		{
			// subList(from, to + 1).clear() removes the inclusive range in one step; removeRows(2,
			// -1) on 5 rows clears rows 2 to 4, and from > to removes nothing.
			rows.subList(from, to + 1).clear();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Iterator<List<?>> iterator()
	{
		// The raw cast hands out the iterator of the internal list, so its remove() deletes table
		// rows.
		return (Iterator) rows.iterator();
	}

	/**
	 * Sort the rows. The order is a comma-separated list of keys, each a 1-based column number
	 * followed by A (ascending) or D (descending), such as "6A,7D"; a key that is not a number
	 * names a column and sorts ascending. Empty cells sort last.
	 */
	public void sort(String order)
	{
		Comparator<TableRow> cmp = null;
		// An empty order gives one empty key, which is skipped, so cmp stays null and the rows
		// keep their order.
		for (String key : order.split(","))
		{
			key = key.trim();
			if (key.isEmpty())
			{
				continue;
			}
			boolean descending = false;
			int col;
			// The last character is taken as a possible direction letter: for "6D", head is "6",
			// so the key sorts on column index 5, descending.
			String last = key.substring(key.length() - 1).toUpperCase();
			String head = key.substring(0, key.length() - 1).trim();
			if ((last.equals("A") || last.equals("D")) && head.matches("\\d+"))
			{
				col = Integer.parseInt(head) - 1;
				descending = last.equals("D");
			}
			else if (key.matches("\\d+"))
			{
				col = Integer.parseInt(key) - 1;
			}
			else
			{
				// Anything else is taken as a column name: "Grade" ends in D, but its head "Gra"
				// is not digits, so it is looked up by name and sorts ascending.
				col = getColumnNum(key);
				if (col < 0)
				{
					throw new IllegalArgumentException("No column named " + key + " in " + getName());
				}
			}
			Comparator<TableRow> c = columnComparator(col, descending);
			// Each later key only breaks ties left by the earlier ones.
			cmp = cmp == null ? c : cmp.thenComparing(c);
		}
		if (cmp != null)
		{
			// List.sort is stable, so rows that are equal on every key keep their relative order.
			rows.sort(cmp);
		}
	}

	private static Comparator<TableRow> columnComparator(final int col, final boolean descending)
	{
		return new Comparator<TableRow>()
		{
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public int compare(TableRow r1, TableRow r2)
			{
				// A cell past the end of a short row compares as null.
				Object a = col < r1.size() ? r1.get(col) : null;
				Object b = col < r2.size() ? r2.get(col) : null;
				if (a == null || b == null)
				{
					// This return comes before the descending negation, so empty cells sort last
					// in both directions.
					return a == b ? 0 : (a == null ? 1 : -1);
				}
				int ret;
				if (a instanceof Number && b instanceof Number)
				{
					// Mixed numeric types compare by double value; for example, Integer 3 is
					// greater than Double 2.5.
					ret = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
				}
				else if (a instanceof Comparable && a.getClass() == b.getClass())
				{
					// Only values of the same class are compared with compareTo, which avoids a
					// ClassCastException between different Comparable types.
					ret = ((Comparable) a).compareTo(b);
				}
				else
				{
					// The fallback compares text; for example, a Date against a String sorts by
					// their toString forms.
					ret = a.toString().compareTo(b.toString());
				}
				return descending ? -ret : ret;
			}
		};
	}

	// ---------------------------------------------------------------- cells

	/** The cell, or null if the row is shorter than the column index. */
	public Object getCell(int row, int col)
	{
		TableRow r = rows.get(row);
		// A row shorter than the column index yields null rather than an exception.
		return col < r.size() ? r.get(col) : null;
	}

	/** The cell in the named column; null if there is no such column. */
	public Object getCell(int row, String col)
	{
		int c = getColumnNum(col);
		return c < 0 ? null : getCell(row, c);
	}

	public Object getCell(Integer row, String col)
	{
		return getCell(row.intValue(), col);
	}

	/** The cell in the named column, or the default when the column is missing or the cell is empty. */
	public Object getCellWithDefault(int row, String col, Object defaultValue)
	{
		Object ret = getCell(row, col);
		// A cell that holds null also yields the default, not only a missing column.
		return ret == null ? defaultValue : ret;
	}

	public void setCell(int row, int col, Object value)
	{
		TableRow r = rows.get(row);
		// Pads the row with nulls so that set(col, …) is in range; this can make the row longer
		// than the column list.
		while (r.size() <= col)
		{
			r.add(null);
		}
		r.set(col, value);
	}

	public void setCell(int row, String col, double value)
	{
		int c = getColumnNum(col);
		if (c < 0)
		{
			throw new IllegalArgumentException("No column named " + col + " in " + getName());
		}
		// The double is boxed to a Double in the cell.
		setCell(row, c, value);
	}

	// ---------------------------------------------------------------- presentation

	/** A style attribute (such as "align='left'") added to every cell when rendered. */
	public void addCellStyleScript(String script)
	{
		cellStyleScripts.add(script);
	}

	/** The segment (rows or columns) whose entries are rendered as links. */
	public void setLinkSegment(TableSegment segment)
	{
		linkSegment = segment;
	}

	public TableSegment getLinkSegment()
	{
		return linkSegment;
	}

	// ---------------------------------------------------------------- Data

	@Override
	public int size()
	{
		return rows.size();
	}

	/** The index of the last column holding numbers, or -1. */
	private int valueColumn()
	{
		// Searching from the end picks the rightmost column whose declared class is a Number type.
		for (int i = columnClasses.size() - 1; i >= 0; i--)
		{
			if (Number.class.isAssignableFrom(columnClasses.get(i)))
			{
				return i;
			}
		}
		return -1;
	}

	/** The sum of the numbers in the last numeric column. */
	@Override
	public double getSum()
	{
		double sum = 0;
		int col = valueColumn();
		if (col >= 0)
		{
			for (int r = 0; r < rows.size(); r++)
			{
				Object v = getCell(r, col);
				// Cells that are not numbers, and NaN values, are skipped, so one bad cell does
				// not turn the whole sum into NaN.
				if (v instanceof Number && !Double.isNaN(((Number) v).doubleValue()))
				{
					sum += ((Number) v).doubleValue();
				}
			}
		}
		return sum;
	}

	/** The average of the numbers in the last numeric column; NaN if there are none. */
	@Override
	public double getAvg()
	{
		int col = valueColumn();
		int n = 0;
		double sum = 0;
		if (col >= 0)
		{
			for (int r = 0; r < rows.size(); r++)
			{
				Object v = getCell(r, col);
				if (v instanceof Number && !Double.isNaN(((Number) v).doubleValue()))
				{
					sum += ((Number) v).doubleValue();
					n++;
				}
			}
		}
		// n counts only the cells that were summed, so the NaN and non-number cells skipped above
		// do not lower the average.
		return n == 0 ? Double.NaN : sum / n;
	}

	/** The values of the first date column, in row order. */
	@Override
	public Collection<Date> getDates()
	{
		List<Date> ret = new ArrayList<Date>();
		// indexOf matches Date.class exactly, so a column declared with a subclass of Date is not
		// found.
		int col = columnClasses.indexOf(Date.class);
		if (col >= 0)
		{
			for (int r = 0; r < rows.size(); r++)
			{
				Object v = getCell(r, col);
				if (v instanceof Date)
				{
					ret.add((Date) v);
				}
			}
		}
		return ret;
	}

	@Override
	public TableData copy()
	{
		return new TableData(this, true);
	}

	@Override
	public TableData toTable()
	{
		// Returns this table itself, so changes to the result change it.
		return this;
	}

	/** An HTML table with a header row of column names. */
	@Override
	public String toString(ViewLogger vl)
	{
		// The leading space separates the style text from "<td".
		String style = cellStyleScripts.isEmpty() ? "" : " " + String.join(" ", cellStyleScripts);
		// A new formatter on each call, because SimpleDateFormat instances are not thread-safe.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sb = new StringBuilder("<table class='data'><tr>");
		for (String col : columnNames)
		{
			sb.append("<th>").append(escape(col)).append("</th>");
		}
		sb.append("</tr>");
		for (TableRow row : rows)
		{
			sb.append("<tr>");
			for (int c = 0; c < columnNames.size(); c++)
			{
				// Only the declared columns are rendered: missing cells show as empty and extra
				// cells are left out.
				Object v = c < row.size() ? row.get(c) : null;
				String s = v == null ? "" : (v instanceof Date ? df.format((Date) v) : v.toString());
				sb.append("<td").append(style).append('>').append(escape(s)).append("</td>");
			}
			sb.append("</tr>");
		}
		return sb.append("</table>").toString();
	}

	/** Escape the HTML special characters of the text. */
	static String escape(String s)
	{
		// "&" is replaced first so that the entities added by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
