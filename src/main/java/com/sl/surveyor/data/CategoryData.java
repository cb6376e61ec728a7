/*
 * Wraps a JFreeChart DefaultCategoryDataset of values keyed by row and column, and converts it to
 * a table in either orientation. copy rebuilds the dataset cell by cell, so the copy does not
 * share its dataset with the original.
 */
package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;

/** Values by row and column key, as shown in bar charts. */
public class CategoryData extends Data
{
	private static final long serialVersionUID = 1L;

	private final DefaultCategoryDataset category = new DefaultCategoryDataset();

	public CategoryData(String name)
	{
		super(name);
	}

	/** Set the value for the row and column keys (a later value replaces an earlier one). */
	public void add(Double value, String rowKey, String columnKey)
	{
		category.addValue(value, rowKey, columnKey);
	}

	public DefaultCategoryDataset getCategory()
	{
		return category;
	}

	@Override
	public int size()
	{
		// Counts every row-column cell, including cells that hold no value, so two rows and three
		// columns give 6.
		return category.getRowCount() * category.getColumnCount();
	}

	@Override
	public CategoryData copy()
	{
		CategoryData ret = new CategoryData(getName());
		ret.setAttributes(this);
		for (int r = 0; r < category.getRowCount(); r++)
		{
			for (int c = 0; c < category.getColumnCount(); c++)
			{
				Number n = category.getValue(r, c);
				// Null cells are copied as well, which keeps all the keys and their order.
				ret.category.addValue(n, category.getRowKey(r), category.getColumnKey(c));
			}
		}
		return ret;
	}

	@Override
	public TableData toTable()
	{
		return toTable(false);
	}

	/**
	 * A table with a first column of keys and one Double column per other key. Without transpose
	 * each row is a row key and each column a column key; transposed it is the other way round.
	 */
	public TableData toTable(boolean transpose)
	{
		TableData ret = new TableData(getName());
		ret.setAttributes(this);
		List<?> rowKeys = transpose ? category.getColumnKeys() : category.getRowKeys();
		List<?> colKeys = transpose ? category.getRowKeys() : category.getColumnKeys();
		// The first column holds the keys and is named after the data, or is empty when the name
		// is null.
		ret.addColumn(getName() == null ? "" : getName(), String.class);
		for (Object ck : colKeys)
		{
			ret.addColumn(String.valueOf(ck), Double.class);
		}
		for (Object rk : rowKeys)
		{
			List<Object> row = new ArrayList<Object>();
			row.add(String.valueOf(rk));
			for (Object ck : colKeys)
			{
				// The dataset is always read as (row key, column key), so the loop keys are
				// swapped back when transposed. With row key cpu and column keys Mon and Tue, the
				// plain table has one row, cpu, and columns Mon and Tue; the transposed table has
				// rows Mon and Tue and a column cpu.
				Number n = transpose ? category.getValue((Comparable<?>) ck, (Comparable<?>) rk)
						: category.getValue((Comparable<?>) rk, (Comparable<?>) ck);
				// A missing value becomes a null cell, and any other value is widened to Double to
				// fit the column class.
				row.add(n == null ? null : n.doubleValue());
			}
			ret.addRow(row);
		}
		return ret;
	}
}
