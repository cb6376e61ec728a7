// Stand-in for com.aspose.words.DocumentVisitor (Aspose.Words, commercial, not served): walks a table.
package com.aspose.words;

/** Table.accept calls these for each row, cell, paragraph and run it meets, in document order. */
public abstract class DocumentVisitor
{
	/**
	 * Aspose's visitor also has table, cell-end, paragraph-end and document callbacks.
	 */
	public int visitRowStart(Row row) throws Exception
	{
		return VisitorAction.CONTINUE;
	}

	public int visitRowEnd(Row row) throws Exception
	{
		return VisitorAction.CONTINUE;
	}

	public int visitCellStart(Cell cell) throws Exception
	{
		return VisitorAction.CONTINUE;
	}

	public int visitParagraphStart(Paragraph paragraph) throws Exception
	{
		return VisitorAction.CONTINUE;
	}

	public int visitRun(Run run) throws Exception
	{
		return VisitorAction.CONTINUE;
	}
}
