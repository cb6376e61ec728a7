/*
 * Data holding at most one number, stored as a boxed Double so that "not set" is null. Each
 * accessor maps the unset state to its own neutral value: size 0, sum 0, NaN for the average and
 * getNumber, an empty string, and a table with a column but no row.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

/** A single number. */
public class NumberData extends Data
{
	private static final long serialVersionUID = 1L;

	private Double number;

	public NumberData(double number)
	{
		// This constructor leaves the data unnamed, so its table column is called "value".
		super(null);
		this.number = number;
	}

	/** A named number that is not set yet. */
	public NumberData(String name)
	{
		super(name);
	}

	/** The number; NaN if it is not set. */
	public double getNumber()
	{
		return number == null ? Double.NaN : number;
	}

	public void setNumber(Double number)
	{
		this.number = number;
	}

	@Override
	public int size()
	{
		return number == null ? 0 : 1;
	}

	@Override
	public double getSum()
	{
		return number == null ? 0 : number;
	}

	@Override
	public double getAvg()
	{
		return getNumber();
	}

	@Override
	public NumberData copy()
	{
		NumberData ret = new NumberData(getName());
		ret.setAttributes(this);
		// A Double is immutable, so the copy can share it.
		ret.number = number;
		return ret;
	}

	/** A table with one column, named after the data, holding the number. */
	@Override
	public TableData toTable()
	{
		TableData ret = new TableData(getName());
		ret.setAttributes(this);
		ret.addColumn(getName() == null ? "value" : getName(), Double.class);
		if (number != null)
		{
			ret.addRow(java.util.Collections.singletonList(number));
		}
		return ret;
	}

	@Override
	public String toString(ViewLogger vl)
	{
		return number == null ? "" : String.valueOf(number);
	}
}
