/*
 * Holds only a static lookup from library entry type to icon path; nothing here draws the tree.
 */
package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.libraries.SurveyorLibrary;

import java.util.HashMap;
import java.util.Map;

/**
 * Appearance of the items of the library tree. The tree items themselves are built by
 * {@link ManageLibrariesWindow#createTreeNode(SurveyorLibrary, boolean)}.
 */
public class LibraryTreeitemRenderer {

	/** Tree icon by entry type; folders have no type and use the {@code null} key. */
	public static final Map<SurveyorLibrary.LibraryType, String> IMAGES_BY_TYPE = new HashMap<SurveyorLibrary.LibraryType, String>();
	static {
		// HashMap accepts a null key, so folders, which have no type, are looked up the same way
		// as typed entries.
		IMAGES_BY_TYPE.put(null, "/images/Folder Open Flat 16 n g.gif");
		IMAGES_BY_TYPE.put(SurveyorLibrary.LibraryType.script, "/images/Script 16 n p.png");
		IMAGES_BY_TYPE.put(SurveyorLibrary.LibraryType.template, "/images/Html 16 n g.gif");
	}
}
