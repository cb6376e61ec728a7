// Stand-in for com.aspose.words.PageSetup (Aspose.Words, commercial, not served): page size and margins of a section.
package com.aspose.words;

import java.math.BigInteger;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

/** Lengths are in points. */
public class PageSetup
{
	private final CTSectPr section;

	PageSetup(CTSectPr section)
	{
		this.section = section;
	}

	public void setLeftMargin(double points)
	{
		margins().setLeft(twips(points));
	}

	public void setRightMargin(double points)
	{
		margins().setRight(twips(points));
	}

	public void setTopMargin(double points)
	{
		margins().setTop(twips(points));
	}

	public void setBottomMargin(double points)
	{
		margins().setBottom(twips(points));
	}

	/** Orientation.LANDSCAPE turns the page on its side; any other value stands it upright. */
	public void setOrientation(int orientation)
	{
		CTPageSz sz = section.getPgSz();
		long w = Long.parseLong(sz.xgetW().getStringValue());
		long h = Long.parseLong(sz.xgetH().getStringValue());
		boolean landscape = orientation == Orientation.LANDSCAPE;
		sz.setOrient(landscape ? STPageOrientation.LANDSCAPE : STPageOrientation.PORTRAIT);
		if (landscape != w > h)
		{
			sz.setW(BigInteger.valueOf(h));
			sz.setH(BigInteger.valueOf(w));
		}
	}

	private CTPageMar margins()
	{
		return section.getPgMar();
	}

	private static BigInteger twips(double points)
	{
		return BigInteger.valueOf(Math.round(points * 20));
	}
}
