/*
 * Specialises TreeNodeSelector for SurveyorLibrary nodes, filtering by the library type given at
 * construction. The current entry is handed to the superclass, and the text of each node is its
 * name.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.libraries.SurveyorLibrary;
import java.util.Collections;

/**
 * Chooses a library entry of one type (script or template) from the library tree; folders are
 * listed only where they lead to such entries. The tree is built by {@link #init()}; choosing an
 * entry posts "onChange".
 */
public class LibrarySelector extends TreeNodeSelector<SurveyorLibrary>
{
	private static final long serialVersionUID = 1L;

	private final SurveyorLibrary root;

	private final SurveyorLibrary.LibraryType type;

	public LibrarySelector(SurveyorLibrary current, SurveyorLibrary root, SurveyorLibrary.LibraryType type)
	{
		super(current);
		this.root = root;
		this.type = type;
	}

	public void init()
	{
		// A null root gives an empty tree instead of failing.
		buildTree(root == null ? Collections.<SurveyorLibrary>emptyList() : Collections.singletonList(root));
	}

	public SurveyorLibrary getSelectedObject()
	{
		return getSelected();
	}

	@Override
	boolean isSelectable(SurveyorLibrary node)
	{
		// Only leaves of the chosen type can be chosen; folders and entries of the other type
		// cannot.
		return node.isLeaf() && node.getType() == type;
	}

	@Override
	String getText(SurveyorLibrary node)
	{
		return node.getName();
	}
}
