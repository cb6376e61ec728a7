// Stand-in for com.aspose.words.Paragraph (Aspose.Words, commercial, not served).
package com.aspose.words;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

public class Paragraph
{
	private final CTP paragraph;

	Paragraph(CTP paragraph)
	{
		this.paragraph = paragraph;
	}

	public ParagraphFormat getParagraphFormat()
	{
		return new ParagraphFormat(paragraph);
	}
}
