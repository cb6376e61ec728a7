/*
 * Checks FileUtils in a temporary directory created for each test. The zip test writes one archive
 * three ways (a file from disk, an in-memory entry, and a stream copy under a directory entry) and
 * reads it back with unzipToMap. The directory test copies a tree through commons-io filters,
 * copies one file into a new directory, lists it, deletes the source tree, and checks the
 * graphic-file test by extension.
 */
package com.sl.surveyor.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest
{
	@TempDir
	File dir;

	@Test
	void backupZipRoundTrip() throws Exception
	{
		File props = new File(dir, "datasources.properties");
		FileUtils.saveToFile("a=1".getBytes(StandardCharsets.UTF_8), props);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes))
		{
			// The file is stored under its bare name, datasources.properties, as the map lookup
			// below shows.
			FileUtils.zip(Collections.singleton(props), zos);
			FileUtils.addZipEntry(zos, "version.properties", "v=1".getBytes(StandardCharsets.UTF_8));
			// The directory entry mod/ does not show up in unzipToMap's result, which holds only
			// the three file entries.
			zos.putNextEntry(new ZipEntry("mod/"));
			// putNextEntry closes the open directory entry first, so no closeEntry is needed
			// between the two.
			zos.putNextEntry(new ZipEntry("mod/metrics.xml"));
			// copyToStream leaves the zip stream open for the next entries
			FileUtils.copyToStream(props, zos);
			zos.closeEntry();
		}
		Map<String, byte[]> files = FileUtils.unzipToMap(bytes.toByteArray());
		assertEquals(3, files.size());
		assertArrayEquals("a=1".getBytes(StandardCharsets.UTF_8), files.get("datasources.properties"));
		assertArrayEquals("a=1".getBytes(StandardCharsets.UTF_8), files.get("mod/metrics.xml"));
		assertEquals("v=1", new String(files.get("version.properties"), StandardCharsets.UTF_8));
	}

	@Test
	void copyAndDeleteDirectories() throws Exception
	{
		File src = new File(dir, "src");
		new File(src, "a/.svn").mkdirs();
		Files.write(new File(src, "a/x.txt").toPath(), new byte[] { 1 });
		Files.write(new File(src, "a/.svn/entries").toPath(), new byte[] { 2 });
		File dest = new File(dir, "dest");
		// Only files pass the file filter, and the SVN-aware directory filter skips .svn folders,
		// so a/x.txt is copied while a/.svn is not.
		FileUtils.copyDirectory(src, dest, FileFilterUtils.fileFileFilter(),
				FileFilterUtils.makeSVNAware(FileFilterUtils.directoryFileFilter()));
		assertTrue(new File(dest, "a/x.txt").isFile());
		assertFalse(new File(dest, "a/.svn").exists());

		// The target directory other is not created beforehand; the copy ends up as its only file.
		File copy = FileUtils.copyFileToDirectory(new File(src, "a/x.txt"), new File(dir, "other"));
		assertTrue(copy.isFile());
		assertEquals(1, FileUtils.getFiles(new File(dir, "other")).size());

		// deleteDir removes the whole tree, nested .svn included, and reports true.
		assertTrue(FileUtils.deleteDir(src));
		assertFalse(src.exists());
		// The check goes by the final extension regardless of case: chart.PNG counts,
		// chart.png.txt does not.
		assertTrue(FileUtils.isGraphicFile(new File("chart.PNG")));
		assertFalse(FileUtils.isGraphicFile(new File("chart.png.txt")));
	}
}
