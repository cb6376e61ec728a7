// Stand-in for com.aspose.words.Row (Aspose.Words, commercial, not served): a table row.
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

public class Row
{
	private final CTRow row;

	Row(CTRow row)
	{
		this.row = row;
	}

	public CellCollection getCells()
	{
		return new CellCollection(row);
	}

	public RowFormat getRowFormat()
	{
		return new RowFormat(row);
	}
}
