/*
 * A library placeholder that keeps the full path it was referred by and overrides getPath to
 * return it.
 */
package com.sl.surveyor.libraries;

import com.sl.surveyor.Named;
import com.sl.surveyor.functions.Unavailable;

/**
 * Stands in, in view properties, for a library that no longer exists at its path. It is not part
 * of the library tree: it has no parent and no children; its name is the last segment of the path.
 */
public class UnavailableLibrary extends SurveyorLibrary implements Unavailable, Named
{
	private static final long serialVersionUID = 1L;

	private final String path;

	public UnavailableLibrary(String path)
	{
		// "reports/sales/q1" gives the name "q1"; a path with no slash gives lastIndexOf -1, so
		// the whole path becomes the name.
		super(path.substring(path.lastIndexOf('/') + 1));
		this.path = path;
	}

	/**
	 * Returns the stored path, since there is no parent to build one from.
	 */
	@Override
	public String getPath()
	{
		return path;
	}
}
