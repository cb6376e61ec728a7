// Stand-in for com.aspose.words.CellFormat (Aspose.Words, commercial, not served): the properties of a table cell.
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

public class CellFormat
{
	private final CTTc cell;

	CellFormat(CTTc cell)
	{
		this.cell = cell;
	}

	private CTTcPr tcPr()
	{
		return cell.isSetTcPr() ? cell.getTcPr() : cell.addNewTcPr();
	}

	/** A CellMerge value from w:hMerge. */
	public int getHorizontalMerge()
	{
		CTTcPr pr = cell.getTcPr();
		return pr == null || !pr.isSetHMerge() ? CellMerge.NONE
				: pr.getHMerge().getVal() == STMerge.RESTART ? CellMerge.FIRST : CellMerge.PREVIOUS;
	}

	/** A CellMerge value from w:vMerge. */
	public int getVerticalMerge()
	{
		CTTcPr pr = cell.getTcPr();
		return pr == null || !pr.isSetVMerge() ? CellMerge.NONE
				: pr.getVMerge().getVal() == STMerge.RESTART ? CellMerge.FIRST : CellMerge.PREVIOUS;
	}

	public BorderCollection getBorders()
	{
		return new BorderCollection(tcPr());
	}

	public Shading getShading()
	{
		return new Shading(() -> cell.isSetTcPr() && cell.getTcPr().isSetShd() ? cell.getTcPr().getShd() : null,
				() -> tcPr().addNewShd());
	}
}
