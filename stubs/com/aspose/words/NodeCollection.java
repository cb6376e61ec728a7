// Stand-in for com.aspose.words.NodeCollection (Aspose.Words, commercial, not served): nodes found in a document.
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NodeCollection implements Iterable<Object>
{
	private final List<Object> nodes;

	NodeCollection(List<?> nodes)
	{
		// Fixed copy here; Aspose.Words collections stay live.
		this.nodes = new ArrayList<Object>(nodes);
	}

	@Override
	public Iterator<Object> iterator()
	{
		return nodes.iterator();
	}
}
