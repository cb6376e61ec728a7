// Stand-in for com.aspose.words.SaveFormat (Aspose.Words, commercial, not served): the save formats the stand-in writes.
package com.aspose.words;

public final class SaveFormat
{
	public static final int DOCX = 20;

	private SaveFormat()
	{
	}
}
