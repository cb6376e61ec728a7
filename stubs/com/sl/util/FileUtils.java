// Stand-in for com.sl.util.FileUtils of the maker's com.sl.util library (not served by any registry).
package com.sl.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils
{
	private FileUtils()
	{
	}

	/** Copies src to dest, overwriting dest. */
	public static void copyFile(File src, File dest) throws IOException
	{
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}
}
