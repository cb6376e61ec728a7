// Stand-in for com.aspose.words.Run (Aspose.Words, commercial, not served): a run of text.
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;

public class Run
{
	private final CTR run;

	Run(CTR run)
	{
		this.run = run;
	}

	public Font getFont()
	{
		return new Font(run);
	}
}
