/*
 * Orders tree nodes by name for display; compareNames is also used by the selectors and UIUtils
 * for other named objects.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.TreeNode;

import java.util.Comparator;

/**
 * Tree display order of nodes: by name ignoring case; names that differ only in case are then
 * ordered case-sensitively, so distinct siblings never compare equal.
 */
public class TreeNodeComparator implements Comparator<TreeNode<?>>
{
	@Override
	public int compare(TreeNode<?> n1, TreeNode<?> n2)
	{
		return compareNames(n1.getName(), n2.getName());
	}

	/** Names ignoring case, then case-sensitively; null first. */
	static int compareNames(String n1, String n2)
	{
		if (n1 == null || n2 == null)
		{
			return n1 == null ? (n2 == null ? 0 : -1) : 1;
		}
		// Example: "apple" comes before "Banana"; "ABC" comes before "abc", since 'A' sorts before
		// 'a'.
		int ret = String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
		return ret != 0 ? ret : n1.compareTo(n2);
	}
}
