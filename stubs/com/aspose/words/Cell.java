// Stand-in for com.aspose.words.Cell (Aspose.Words, commercial, not served): a table cell.
package com.aspose.words;

import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;

public class Cell
{
	private final CTTc cell;

	Cell(CTTc cell)
	{
		this.cell = cell;
	}

	public CellFormat getCellFormat()
	{
		return new CellFormat(cell);
	}

	/** Removes the paragraphs and tables of the cell (an empty paragraph is put back when saving). */
	public void removeAllChildren()
	{
		while (cell.sizeOfPArray() > 0)
			cell.removeP(0);
		while (cell.sizeOfTblArray() > 0)
			cell.removeTbl(0);
	}

	/** The first paragraph of the cell, or null when it has none. */
	public Paragraph getFirstParagraph()
	{
		return cell.sizeOfPArray() == 0 ? null : new Paragraph(cell.getPArray(0));
	}

	/** Removes the cell from its row. */
	public void remove()
	{
		try (XmlCursor c = cell.newCursor())
		{
			c.removeXml();
		}
	}
}
