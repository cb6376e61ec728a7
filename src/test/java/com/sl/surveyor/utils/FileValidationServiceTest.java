/*
 * Exercises the upload checks of FileValidationService through its singleton. A zip package and an
 * XML upload must pass. Bad names, bytes that are not a zip, entries that escape their folder,
 * empty uploads and non-XML text must each fail with SecurityException. Filename cleaning and temp
 * file permissions come last. Zip bytes are built in memory by the zip helper, so the only file
 * the test creates is the temp file, which is deleted in a finally block.
 */
package com.sl.surveyor.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.zkoss.util.media.AMedia;

class FileValidationServiceTest
{
	private final FileValidationService service = FileValidationService.getInstance();

	/**
	 * Takes entry names and contents in alternating order; an odd count indexes past the end and
	 * throws. Contents are written as UTF-8. The bytes are read only after try-with-resources has
	 * closed the stream, because closing is what writes the zip's central directory.
	 */
	private static byte[] zip(String... namesAndContents) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes))
		{
			for (int i = 0; i < namesAndContents.length; i += 2)
			{
				zos.putNextEntry(new ZipEntry(namesAndContents[i]));
				zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	@Test
	void acceptsAPackage() throws Exception
	{
		// The expected map size of 2 shows that version.properties is returned along with the
		// other entries, each keyed by its full entry path.
		AMedia media = new AMedia("views.pkg", "pkg", "application/octet-stream", zip("version.properties", "v=1", "mod/a.xml", "<a/>"));
		Map<String, byte[]> files = service.processAndValidateZipUpload(media);
		assertEquals(2, files.size());
		assertArrayEquals("<a/>".getBytes(StandardCharsets.UTF_8), files.get("mod/a.xml"));

		// A BOM and leading spaces before the root element are accepted, and the bytes come back
		// unchanged rather than trimmed.
		AMedia xml = new AMedia("groups.xml", "xml", "text/xml", "\uFEFF  <groups/>");
		assertEquals("\uFEFF  <groups/>", new String(service.processAndValidateXmlUpload(xml), StandardCharsets.UTF_8));
	}

	@Test
	void refusesUnsafeUploads() throws Exception
	{
		byte[] good = zip("a.txt", "a");
		// These are the same valid zip bytes as above, so the .exe name alone must cause the
		// refusal.
		assertThrows(SecurityException.class, () -> service.processAndValidateZipUpload(new AMedia("a.exe", "exe", null, good)));
		assertThrows(SecurityException.class,
				() -> service.processAndValidateZipUpload(new AMedia("a.zip", "zip", null, "not a zip".getBytes(StandardCharsets.UTF_8))));
		// Entry names that climb with .. or start with / are refused during extraction.
		assertThrows(SecurityException.class, () -> service.safelyExtractZipToMap(zip("../../etc/evil", "x")));
		assertThrows(SecurityException.class, () -> service.safelyExtractZipToMap(zip("/abs/path", "x")));
		assertThrows(SecurityException.class, () -> service.validateFileSize(new byte[0], "empty.zip"));
		// Text with no root element is not accepted as XML.
		assertThrows(SecurityException.class,
				() -> service.processAndValidateXmlUpload(new AMedia("a.xml", "xml", "text/xml", "just text")));
	}

	@Test
	void filesAndNames() throws Exception
	{
		// The expectation keeps only the text after the last slash, drops its leading dot and
		// turns < and > into underscores: .evil<name>.zip becomes evil_name_.zip.
		assertEquals("evil_name_.zip", service.sanitizeFilename("C:\\dir/../.evil<name>.zip"));

		File temp = service.createSecureTempFile("test", ".zip");
		try
		{
			// Files.getPosixFilePermissions throws on file systems without POSIX attributes, so
			// the owner-only check is skipped on Windows.
			if (!System.getProperty("os.name").startsWith("Windows"))
			{
				assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(temp.toPath())));
			}
		}
		finally
		{
			temp.delete();
		}
	}
}
