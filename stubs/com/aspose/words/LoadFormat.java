// Stand-in for com.aspose.words.LoadFormat (Aspose.Words, commercial, not served): the load formats the stand-in reads.
package com.aspose.words;

public final class LoadFormat
{
	public static final int HTML = 1;

	private LoadFormat()
	{
	}
}
