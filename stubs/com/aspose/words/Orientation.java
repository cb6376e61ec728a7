// Stand-in for com.aspose.words.Orientation (Aspose.Words, commercial, not served): the page orientations.
package com.aspose.words;

public final class Orientation
{
	public static final int LANDSCAPE = 2;

	private Orientation()
	{
	}
}
