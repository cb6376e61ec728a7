// Stand-in for the paragraph format of com.aspose.words (Aspose.Words, commercial, not served).
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;

public class ParagraphFormat
{
	private final CTP paragraph;

	ParagraphFormat(CTP paragraph)
	{
		this.paragraph = paragraph;
	}

	private CTPPr pPr()
	{
		return paragraph.isSetPPr() ? paragraph.getPPr() : paragraph.addNewPPr();
	}

	public Shading getShading()
	{
		return new Shading(() -> paragraph.isSetPPr() && paragraph.getPPr().isSetShd() ? paragraph.getPPr().getShd() : null,
				() -> pPr().addNewShd());
	}

	public BorderCollection getBorders()
	{
		return new BorderCollection(pPr());
	}

	public void setKeepWithNext(boolean keep)
	{
		CTPPr pr = pPr();
		if (keep && !pr.isSetKeepNext())
			pr.addNewKeepNext();
		else if (!keep && pr.isSetKeepNext())
			pr.unsetKeepNext();
	}

	/** ParagraphAlignment.CENTER centres; any other value aligns left. */
	public void setAlignment(int alignment)
	{
		// Aspose.Words applies RIGHT, JUSTIFY and its other alignments as given; this stub knows
		// only CENTER.
		CTPPr pr = pPr();
		(pr.isSetJc() ? pr.getJc() : pr.addNewJc()).setVal(alignment == ParagraphAlignment.CENTER ? STJc.CENTER : STJc.LEFT);
	}
}
