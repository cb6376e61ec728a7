/*
 * Wraps one nullable string as Data: its size is 0 or 1, a copy keeps the attributes, it converts
 * to a one-column table and renders as escaped preformatted HTML.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

import java.util.Collections;

/** Plain text, such as JSON output. */
public class Text extends Data
{
	private static final long serialVersionUID = 1L;

	private String text;

	/** A named text that is still empty. */
	public Text(String name)
	{
		super(name);
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	@Override
	public int size()
	{
		// Null text and empty text both count as size 0.
		return text == null || text.isEmpty() ? 0 : 1;
	}

	@Override
	public Text copy()
	{
		Text ret = new Text(getName());
		ret.setAttributes(this);
		// A Java String is immutable, so sharing the reference keeps the copy independent.
		ret.text = text;
		return ret;
	}

	/** A table with a single "text" cell. */
	@Override
	public TableData toTable()
	{
		TableData ret = new TableData(getName());
		ret.setAttributes(this);
		ret.addColumn("text", String.class);
		// Null text gives a table that has the "text" column but no rows; empty text still gives
		// one row.
		if (text != null)
		{
			ret.addRow(Collections.singletonList(text));
		}
		return ret;
	}

	@Override
	public String toString(ViewLogger vl)
	{
		// Null renders as nothing; any other text, even empty, is wrapped in pre tags.
		return text == null ? "" : "<pre>" + TableData.escape(text) + "</pre>";
	}
}
