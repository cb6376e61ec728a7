// Stand-in for com.aspose.words.ParagraphAlignment (Aspose.Words, commercial, not served): paragraph alignments.
package com.aspose.words;

public final class ParagraphAlignment
{
	public static final int CENTER = 1;

	private ParagraphAlignment()
	{
	}
}
