// Stand-in for the row format of com.aspose.words (Aspose.Words, commercial, not served).
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;

public class RowFormat
{
	private final CTRow row;

	RowFormat(CTRow row)
	{
		this.row = row;
	}

	/** false keeps the row on one page (w:cantSplit). */
	public void setAllowBreakAcrossPages(boolean allow)
	{
		CTTrPr pr = row.isSetTrPr() ? row.getTrPr() : row.addNewTrPr();
		while (pr.sizeOfCantSplitArray() > 0)
			pr.removeCantSplit(0);
		if (!allow)
			pr.addNewCantSplit();
	}
}
