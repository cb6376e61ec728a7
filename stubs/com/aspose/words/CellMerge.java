// Stand-in for com.aspose.words.CellMerge (Aspose.Words, commercial, not served): how a table cell is merged with its neighbour.
package com.aspose.words;

public final class CellMerge
{
	/** not merged */
	public static final int NONE = 0;
	/** the first cell of a merged range */
	public static final int FIRST = 1;
	/** merged into the cell before (left of it, or above it) */
	public static final int PREVIOUS = 2;

	private CellMerge()
	{
	}
}
