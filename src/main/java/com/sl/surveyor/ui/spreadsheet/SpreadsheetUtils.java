/*
 * Maps between library paths and files under the spreadsheets folder of the app home. getFile
 * resolves a path, falling back to the folder itself. toPath turns a file back into its
 * "/"-separated path. Both call getTopDir, which creates the folder on first use.
 */
package com.sl.surveyor.ui.spreadsheet;

import com.sl.surveyor.App;

import java.io.File;
import java.io.IOException;

/**
 * The spreadsheet library: the workbooks under &lt;app home&gt;/spreadsheets, named by their path
 * relative to that folder ("/" separated).
 */
public final class SpreadsheetUtils
{
	static final String TOP_DIR = "spreadsheets";

	private SpreadsheetUtils()
	{
	}

	/** The folder of the library, created when it does not exist yet. */
	public static File getTopDir()
	{
		File dir = new File(App.getAppHome(), TOP_DIR);
		// Throws instead of returning a folder that does not exist.
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IllegalStateException("Unable to create the spreadsheet folder " + dir.getAbsolutePath());
		}
		return dir;
	}

	/**
	 * The file of a library path. A blank path, or one that would lead out of the library, gives
	 * the library folder itself.
	 */
	public static File getFile(String path)
	{
		File top = getTopDir();
		if (path == null || path.trim().isEmpty())
		{
			return top;
		}
		try
		{
			// Canonical resolution removes "..", so "../x" lands outside the folder and isUnder
			// sends it back to the top.
			File f = new File(top, path.trim()).getCanonicalFile();
			File canonicalTop = top.getCanonicalFile();
			return isUnder(f, canonicalTop) ? f : top;
		}
		catch (IOException e)
		{
			return top;
		}
	}

	/** The library path of a file under the library folder. */
	public static String toPath(File f)
	{
		File top = getTopDir();
		try
		{
			String topPath = top.getCanonicalPath();
			String path = f.getCanonicalPath();
			if (path.equals(topPath))
			{
				return "";
			}
			if (path.startsWith(topPath + File.separator))
			{
				// For example, top /h/spreadsheets and file /h/spreadsheets/a/b.xlsx give
				// "a/b.xlsx". Checking for the separator keeps a sibling such as /h/spreadsheets2
				// out.
				return path.substring(topPath.length() + 1).replace(File.separatorChar, '/');
			}
		}
		catch (IOException e)
		{
			// fall through
		}
		// Reached both for files outside the folder and when a canonical path cannot be resolved.
		throw new IllegalArgumentException(f + " is not in the spreadsheet folder " + top);
	}

	/**
	 * An editor of a new workbook of the sheet type ("multi-object", "single-object" or
	 * "table"): one sheet whose first row holds the column names that type reads.
	 */
	public static SheetEditor createNew(String sheetType)
	{
		return new SheetEditor(SheetBook.createNew(sheetType));
	}

	private static boolean isUnder(File f, File dir)
	{
		for (File p = f; p != null; p = p.getParentFile())
		{
			// Both sides are canonical here, so plain equals is enough.
			if (p.equals(dir))
			{
				return true;
			}
		}
		return false;
	}
}
