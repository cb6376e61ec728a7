// Stand-in for com.aspose.words.LineStyle (Aspose.Words, commercial, not served): border line styles.
package com.aspose.words;

public final class LineStyle
{
	public static final int SINGLE = 1;

	private LineStyle()
	{
	}
}
