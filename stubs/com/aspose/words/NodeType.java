// Stand-in for com.aspose.words.NodeType (Aspose.Words, commercial, not served): the node types Document.getChildNodes finds.
package com.aspose.words;

public final class NodeType
{
	public static final int TABLE = 5;

	private NodeType()
	{
	}
}
