// Stand-in for the border collection of com.aspose.words cells and paragraphs (Aspose.Words, commercial, not served).
package com.aspose.words;

import java.math.BigInteger;

import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;

/** The borders of a table cell (w:tcBorders) or of a paragraph (w:pBdr). */
public class BorderCollection
{
	/** CTTcPr or CTPPr */
	private final XmlObject properties;

	BorderCollection(XmlObject properties)
	{
		this.properties = properties;
	}

	/** Removes the borders, so the defaults apply. */
	public void clearFormatting()
	{
		if (properties instanceof CTTcPr && ((CTTcPr) properties).isSetTcBorders())
			((CTTcPr) properties).unsetTcBorders();
		else if (properties instanceof CTPPr && ((CTPPr) properties).isSetPBdr())
			((CTPPr) properties).unsetPBdr();
	}

	/** Gives the four sides of the cell a border of that style. */
	public void setLineStyle(int lineStyle)
	{
		// Aspose takes any LineStyle and paragraph borders too; this stub accepts only SINGLE on
		// cells and throws otherwise.
		if (lineStyle != LineStyle.SINGLE)
			throw new IllegalArgumentException("Unknown line style " + lineStyle);
		if (!(properties instanceof CTTcPr))
			throw new UnsupportedOperationException("Only cell borders take a line style here");
		CTTcPr pr = (CTTcPr) properties;
		CTTcBorders b = pr.isSetTcBorders() ? pr.getTcBorders() : pr.addNewTcBorders();
		single(b.isSetTop() ? b.getTop() : b.addNewTop());
		single(b.isSetLeft() ? b.getLeft() : b.addNewLeft());
		single(b.isSetBottom() ? b.getBottom() : b.addNewBottom());
		single(b.isSetRight() ? b.getRight() : b.addNewRight());
	}

	static void single(CTBorder border)
	{
		border.setVal(STBorder.SINGLE);
		border.setSz(BigInteger.valueOf(4));
		border.setColor("auto");
	}
}
