// Stand-in for com.aspose.words.Table (Aspose.Words, commercial, not served).
package com.aspose.words;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

public class Table
{
	private final CTTbl table;

	Table(CTTbl table)
	{
		this.table = table;
	}

	/** The space between cells, in points. */
	public void setCellSpacing(double points)
	{
		CTTblPr pr = table.getTblPr() != null ? table.getTblPr() : table.addNewTblPr();
		CTTblWidth w = pr.isSetTblCellSpacing() ? pr.getTblCellSpacing() : pr.addNewTblCellSpacing();
		w.setType(STTblWidth.DXA);
		w.setW(BigInteger.valueOf(Math.round(points * 20)));
	}

	/**
	 * Walks the rows of the table: visitRowStart, then per cell visitCellStart and the paragraphs
	 * (visitParagraphStart, visitRun per run) and nested tables of the cell as they are after
	 * visitCellStart, then visitRowEnd.
	 */
	public void accept(DocumentVisitor visitor) throws Exception
	{
		// Aspose.Words' Table.accept returns a boolean, also calls visitTableStart, visitTableEnd,
		// visitCellEnd and visitParagraphEnd, and obeys the VisitorAction each visit method
		// returns; this walk calls only the methods listed above and discards their results.
		for (CTRow tr : new ArrayList<CTRow>(table.getTrList()))
		{
			Row row = new Row(tr);
			visitor.visitRowStart(row);
			for (CTTc tc : new ArrayList<CTTc>(tr.getTcList()))
			{
				visitor.visitCellStart(new Cell(tc));
				for (XmlObject child : blocks(tc))
				{
					if (child instanceof CTP)
						visitParagraph((CTP) child, visitor);
					else if (child instanceof CTTbl)
						new Table((CTTbl) child).accept(visitor);
				}
			}
			visitor.visitRowEnd(row);
		}
	}

	private static void visitParagraph(CTP p, DocumentVisitor visitor) throws Exception
	{
		visitor.visitParagraphStart(new Paragraph(p));
		try (XmlCursor c = p.newCursor())
		{
			List<CTR> runs = new ArrayList<CTR>();
			for (boolean more = c.toFirstChild(); more; more = c.toNextSibling())
			{
				XmlObject o = c.getObject();
				if (o instanceof CTR)
					runs.add((CTR) o);
				else if (o instanceof CTHyperlink)
					runs.addAll(((CTHyperlink) o).getRList());
			}
			for (CTR r : runs)
				visitor.visitRun(new Run(r));
		}
	}

	/** The paragraphs and tables directly in the cell, in order. */
	static List<XmlObject> blocks(XmlObject container)
	{
		List<XmlObject> ret = new ArrayList<XmlObject>();
		try (XmlCursor c = container.newCursor())
		{
			for (boolean more = c.toFirstChild(); more; more = c.toNextSibling())
			{
				XmlObject o = c.getObject();
				if (o instanceof CTP || o instanceof CTTbl)
					ret.add(o);
			}
		}
		return ret;
	}
}
