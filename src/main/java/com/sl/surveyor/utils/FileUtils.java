/*
 * Static helpers for reading and writing whole files, packing and unpacking zips in memory,
 * copying and deleting directory trees, and clearing old temporary files. Most methods hand the
 * work to java.nio Files or Commons IO. The zip helpers write each entry's content and close that
 * entry before starting the next.
 */
package com.sl.surveyor.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * File, directory and zip helpers of the application.
 */
public final class FileUtils
{
	private static final Logger logger = Logger.getLogger(FileUtils.class);

	/** temporary files that image writing leaves behind, unused once a report is saved */
	private static final Pattern TEMP_DATA_FILE = Pattern.compile("(imageio|jfluidbuf).*\\.tmp");

	/** a temporary data file younger than this may still be in use */
	private static final long TEMP_DATA_FILE_AGE_MILLIS = 3600000L;

	/**
	 * Compared against the lower-cased text after the last dot, so listing the extensions in lower
	 * case is enough.
	 */
	private static final Collection<String> GRAPHIC_EXTENSIONS = Arrays.asList("png", "gif", "jpg", "jpeg", "bmp", "svg");

	private FileUtils()
	{
	}

	/**
	 * Reads a whole text file as UTF-8.
	 *
	 * @throws java.io.FileNotFoundException when the file does not exist
	 */
	public static String loadFromFile(File file) throws IOException
	{
		try (InputStream in = new FileInputStream(file))
		{
			// Reads the stream to its end; the try block closes the stream even when reading or
			// decoding fails.
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	public static void saveToFile(byte[] data, File file) throws IOException
	{
		Files.write(file.toPath(), data);
	}

	public static void saveToFile(String text, File file, String charsetName) throws IOException
	{
		// An unknown charset name fails with UnsupportedEncodingException, which is an
		// IOException.
		Files.write(file.toPath(), text.getBytes(charsetName));
	}

	public static byte[] readFileAsBytes(File file) throws IOException
	{
		return Files.readAllBytes(file.toPath());
	}

	public static void writeFile(byte[] data, File file) throws IOException
	{
		saveToFile(data, file);
	}

	/**
	 * The files of a zip, keyed by entry name (folders included, e.g. "module/file").
	 * Directory entries are skipped.
	 */
	public static Map<String, byte[]> unzipToMap(byte[] zip) throws IOException
	{
		return unzipToMap(new ZipInputStream(new ByteArrayInputStream(zip)));
	}

	/**
	 * Reads the zip stream to its end and closes it.
	 */
	public static Map<String, byte[]> unzipToMap(ZipInputStream zis) throws IOException
	{
		// LinkedHashMap keeps the entries in archive order; a name that appears twice keeps the
		// later entry's bytes.
		Map<String, byte[]> ret = new LinkedHashMap<String, byte[]>();
		try
		{
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				if (!entry.isDirectory())
				{
					// ZipInputStream reports end of stream at the end of the current entry, so
					// this reads exactly one entry's bytes.
					ret.put(entry.getName(), IOUtils.toByteArray(zis));
				}
				zis.closeEntry();
			}
		}
		finally
		{
			zis.close();
		}
		return ret;
	}

	public static void addZipEntry(ZipOutputStream out, String name, byte[] data) throws IOException
	{
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}

	/**
	 * Adds each file to the zip under its file name.
	 */
	public static void zip(Collection<File> files, ZipOutputStream out) throws IOException
	{
		for (File file : files)
		{
			// Only the file name is used, so two files with the same name in different directories
			// cause a duplicate-entry ZipException.
			out.putNextEntry(new ZipEntry(file.getName()));
			copyToStream(file, out);
			out.closeEntry();
		}
	}

	/**
	 * Copies the file's bytes to the stream and leaves the stream open.
	 */
	public static void copyToStream(File file, OutputStream out) throws IOException
	{
		Files.copy(file.toPath(), out);
	}

	/**
	 * Copies the file into the directory (created if missing) and returns the copy.
	 */
	public static File copyFileToDirectory(File src, File destDir) throws IOException
	{
		org.apache.commons.io.FileUtils.copyFileToDirectory(src, destDir);
		return new File(destDir, src.getName());
	}

	public static void copyDirectory(File src, File dest) throws IOException
	{
		org.apache.commons.io.FileUtils.copyDirectory(src, dest);
	}

	/**
	 * Copies the files that fileFilter accepts and, recursively, the directories that dirFilter
	 * accepts.
	 */
	public static void copyDirectory(File src, File dest, FileFilter fileFilter, FileFilter dirFilter) throws IOException
	{
		if (!src.isDirectory())
		{
			throw new IOException("Not a directory: " + src);
		}
		// mkdirs also creates missing parents; if dest cannot be created, the copy stops before
		// any file is written.
		if (!dest.isDirectory() && !dest.mkdirs())
		{
			throw new IOException("Cannot create directory: " + dest);
		}
		File[] children = src.listFiles();
		if (children == null)
		{
			throw new IOException("Cannot list directory: " + src);
		}
		for (File child : children)
		{
			if (child.isDirectory())
			{
				// A null filter accepts everything; a rejected directory is skipped together with
				// all of its contents.
				if (dirFilter == null || dirFilter.accept(child))
				{
					copyDirectory(child, new File(dest, child.getName()), fileFilter, dirFilter);
				}
			}
			else if (fileFilter == null || fileFilter.accept(child))
			{
				org.apache.commons.io.FileUtils.copyFile(child, new File(dest, child.getName()));
			}
		}
	}

	/**
	 * Deletes the directory with everything in it. Returns false if anything remains.
	 */
	public static boolean deleteDir(File dir)
	{
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				// Symbolic links to directories are deleted as links rather than followed, so
				// their targets are left in place.
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
				{
					deleteDir(child);
				}
				else
				{
					child.delete();
				}
			}
		}
		// Failures to delete individual children above are ignored. The result is true whenever
		// dir is gone afterwards, including when it never existed.
		return dir.delete() || !dir.exists();
	}

	/**
	 * The direct children of a directory; empty when it cannot be read.
	 */
	public static Collection<File> getFiles(File dir)
	{
		File[] children = dir.listFiles();
		if (children == null)
		{
			return Collections.emptyList();
		}
		// Returns an ArrayList the caller may change; the empty-list result above is immutable.
		return new ArrayList<File>(Arrays.asList(children));
	}

	public static boolean isGraphicFile(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Example: "chart.PNG" gives "png" and matches; "readme" has no dot and does not match;
		// ".png" counts as graphic.
		return dot >= 0 && GRAPHIC_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase());
	}

	/**
	 * Deletes the temporary image and buffer files in the JVM temp directory that are older than an
	 * hour. Chart images are left alone: the report files still refer to them.
	 */
	public static void deleteTempFiles()
	{
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		File[] files = tmpDir.listFiles();
		if (files == null)
		{
			return;
		}
		long now = System.currentTimeMillis();
		for (File file : files)
		{
			// The whole name must match, for example "imageio123.tmp". A file last modified 90
			// minutes ago is 5,400,000 ms old, which is over the 3,600,000 limit, so it is
			// deleted.
			if (file.isFile() && TEMP_DATA_FILE.matcher(file.getName()).matches()
					&& now - file.lastModified() > TEMP_DATA_FILE_AGE_MILLIS)
			{
				if (!file.delete())
				{
					logger.debug("Could not delete temporary file " + file.getName());
				}
			}
		}
	}
}
