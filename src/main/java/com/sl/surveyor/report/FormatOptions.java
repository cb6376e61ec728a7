/*
 * Plain public fields that start at their Java defaults, false and 0, until a caller sets them.
 */
package com.sl.surveyor.report;

/**
 * Options that control how data is turned into a table. The conversion in DataUtils clears
 * transpose once it has applied it.
 */
public class FormatOptions
{
	public boolean transpose;
	public int hideColumnOffset;
}
