// Stand-in for the border of com.aspose.words runs (Aspose.Words, commercial, not served).
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;

/** The border around the text of a run (w:bdr). */
public class Border
{
	private final CTR run;

	Border(CTR run)
	{
		this.run = run;
	}

	public void clearFormatting()
	{
		if (run.isSetRPr())
		{
			while (run.getRPr().sizeOfBdrArray() > 0)
				run.getRPr().removeBdr(0);
		}
	}
}
