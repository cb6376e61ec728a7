// Stand-in for com.aspose.words.VisitorAction (Aspose.Words, commercial, not served): what a DocumentVisitor method tells the walk to do.
package com.aspose.words;

public final class VisitorAction
{
	/** go on with the walk */
	public static final int CONTINUE = 0;

	private VisitorAction()
	{
	}
}
