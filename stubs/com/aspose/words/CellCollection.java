// Stand-in for com.aspose.words.CellCollection (Aspose.Words, commercial, not served): the cells of a row.
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

public class CellCollection
{
	private final CTRow row;

	CellCollection(CTRow row)
	{
		this.row = row;
	}

	public int getCount()
	{
		return row.sizeOfTcArray();
	}

	public Cell get(int index)
	{
		return new Cell(row.getTcArray(index));
	}
}
