/*
 * Checks uploads before import and turns them into bytes or into a map of zip entries. The zip
 * path runs validateFileUploadForZip, then validateAndReadZipFile (readMedia plus the signature
 * check), then validateFileSize and finally safelyExtractZipToMap, and each step throws
 * SecurityException at the first problem it finds. XML uploads take a shorter path: an extension
 * check, a size check and a check of the first character. The class is a stateless singleton, and
 * upload names appear in messages only after sanitizeFilename.
 */
package com.sl.surveyor.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.zkoss.util.media.Media;

/**
 * Checks uploaded files before they are imported. Every rejection is a SecurityException whose
 * message can be shown to the user.
 * <p>
 * Zip files must carry the zip signature, and their entries must stay inside the archive (no ".."
 * and no absolute names) and within the limits on entry size, total size and entry count.
 */
public final class FileValidationService
{
	/**
	 * 100 MB here is 104,857,600 bytes. The per-entry limit is the same, and the total over all
	 * entries may be five times that.
	 */
	static final long MAX_FILE_SIZE = 100L * 1024 * 1024;
	static final long MAX_ENTRY_SIZE = 100L * 1024 * 1024;
	static final long MAX_TOTAL_UNCOMPRESSED_SIZE = 500L * 1024 * 1024;
	static final int MAX_ENTRIES = 10000;

	private static final FileValidationService INSTANCE = new FileValidationService();

	private FileValidationService()
	{
	}

	public static FileValidationService getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Checks, reads and unpacks an uploaded zip or pkg file. The map is keyed by entry name.
	 */
	public Map<String, byte[]> processAndValidateZipUpload(Media m) throws IOException
	{
		validateFileUploadForZip(m);
		byte[] data = validateAndReadZipFile(m);
		// Runs after reading so that in-memory uploads, which readMedia does not measure, get the
		// empty and size checks as well as streamed ones.
		validateFileSize(data, m.getName());
		return safelyExtractZipToMap(data);
	}

	/**
	 * Reads an uploaded XML file and checks that it is XML of an allowed size.
	 */
	public byte[] processAndValidateXmlUpload(Media m) throws IOException
	{
		if (m == null)
		{
			throw new SecurityException("No file was uploaded.");
		}
		if (!"xml".equalsIgnoreCase(FilenameUtils.getExtension(m.getName())))
		{
			throw new SecurityException("Only .xml files are allowed.");
		}
		byte[] data = readMedia(m);
		validateFileSize(data, m.getName());
		int start = 0;
		// Skips a UTF-8 byte order mark and then any leading whitespace. Only the first remaining
		// byte is checked for '<'; the rest of the file is not parsed.
		if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf)
		{
			start = 3;
		}
		while (start < data.length && Character.isWhitespace(data[start]))
		{
			start++;
		}
		// A file holding only whitespace reaches the end of the data and is refused here.
		if (start >= data.length || data[start] != '<')
		{
			throw new SecurityException("The file '" + sanitizeFilename(m.getName()) + "' is not an XML file.");
		}
		return data;
	}

	/**
	 * Accepts only files named *.zip or *.pkg.
	 */
	public void validateFileUploadForZip(Media m)
	{
		if (m == null)
		{
			throw new SecurityException("No file was uploaded.");
		}
		String extension = FilenameUtils.getExtension(m.getName());
		if (!"zip".equalsIgnoreCase(extension) && !"pkg".equalsIgnoreCase(extension))
		{
			throw new SecurityException("Only .zip or .pkg files are allowed.");
		}
	}

	/**
	 * Reads the upload and checks that it starts with the zip signature.
	 */
	public byte[] validateAndReadZipFile(Media m) throws IOException
	{
		byte[] data = readMedia(m);
		checkZipSignature(data);
		return data;
	}

	public void validateFileSize(byte[] data, String name)
	{
		String shownName = sanitizeFilename(name);
		if (data == null || data.length == 0)
		{
			throw new SecurityException("The file '" + shownName + "' is empty.");
		}
		if (data.length > MAX_FILE_SIZE)
		{
			// The limit is shown in whole MB: 104,857,600 / 1,048,576 = 100.
			throw new SecurityException("The file '" + shownName + "' is larger than the limit of "
					+ (MAX_FILE_SIZE / (1024 * 1024)) + " MB.");
		}
	}

	/**
	 * Unpacks a zip into a map keyed by entry name, skipping directories. Refuses entries that
	 * would leave the archive and archives that exceed the size or count limits.
	 */
	public Map<String, byte[]> safelyExtractZipToMap(byte[] zip) throws IOException
	{
		// The signature is checked again here, so callers that pass bytes directly still get the
		// test.
		checkZipSignature(zip);
		Map<String, byte[]> ret = new LinkedHashMap<String, byte[]>();
		long total = 0;
		int entries = 0;
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zis.getNextEntry()) != null)
			{
				// Directory entries count toward the limit and have their names checked, because
				// both happen before they are skipped.
				if (++entries > MAX_ENTRIES)
				{
					throw new SecurityException("The archive has more than " + MAX_ENTRIES + " entries.");
				}
				String name = entry.getName();
				checkEntryName(name);
				if (entry.isDirectory())
				{
					continue;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				long size = 0;
				int read;
				while ((read = zis.read(buffer)) != -1)
				{
					// Sizes come from the bytes actually read, not from the entry's declared size.
					// Reading stops at the first buffer that passes either limit.
					size += read;
					total += read;
					if (size > MAX_ENTRY_SIZE)
					{
						throw new SecurityException("The archive entry '" + name + "' is too large.");
					}
					if (total > MAX_TOTAL_UNCOMPRESSED_SIZE)
					{
						throw new SecurityException("The archive is too large when uncompressed.");
					}
					out.write(buffer, 0, read);
				}
				// A repeated entry name replaces the bytes stored for the earlier one.
				ret.put(name, out.toByteArray());
			}
		}
		return ret;
	}

	/**
	 * The last path part of a file name with every character other than letters, digits, '.', '_',
	 * '-' and space replaced by '_'; leading dots are dropped.
	 */
	public String sanitizeFilename(String name)
	{
		if (name == null)
		{
			return "";
		}
		String ret = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		ret = ret.replaceAll("[^A-Za-z0-9._\\- ]", "_");
		while (ret.startsWith("."))
		{
			ret = ret.substring(1);
		}
		return ret.trim();
	}

	/**
	 * Creates a temporary file that only the owner can read and write.
	 */
	public File createSecureTempFile(String prefix, String suffix) throws IOException
	{
		Path path;
		try
		{
			// Owner-only permissions are applied as the file is created rather than afterwards.
			// File systems without POSIX attributes throw UnsupportedOperationException and take
			// the fallback below.
			path = Files.createTempFile(prefix, suffix, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		}
		catch (UnsupportedOperationException e)
		{
			path = Files.createTempFile(prefix, suffix);
			setSecurePermissions(path.toFile());
		}
		return path.toFile();
	}

	/**
	 * Gives the owner alone access: read and write for files, also execute for directories. Does
	 * nothing where the file system cannot express that.
	 */
	public void setSecurePermissions(File f) throws IOException
	{
		if (!f.exists())
		{
			return;
		}
		try
		{
			Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(f.isDirectory() ? "rwx------" : "rw-------"));
		}
		catch (UnsupportedOperationException e)
		{
			// Clearing read access for everyone and then granting it to the owner alone leaves
			// owner-only access; write, and execute for directories, are handled the same way. The
			// return values are ignored.
			f.setReadable(false, false);
			f.setReadable(true, true);
			f.setWritable(false, false);
			f.setWritable(true, true);
			if (f.isDirectory())
			{
				f.setExecutable(false, false);
				f.setExecutable(true, true);
			}
		}
	}

	private static void checkZipSignature(byte[] data)
	{
		// The first four bytes must be a zip local file header or, for an empty archive, an
		// end-of-central-directory record. Data shorter than four bytes is refused.
		if (data == null || data.length < 4 || data[0] != 'P' || data[1] != 'K'
				|| !((data[2] == 3 && data[3] == 4) || (data[2] == 5 && data[3] == 6)))
		{
			throw new SecurityException("The file is not a valid zip archive.");
		}
	}

	private static void checkEntryName(String name)
	{
		String normalized = name.replace('\\', '/');
		// Backslashes become slashes first, so Windows-style names are judged the same way; a name
		// such as "C:..." counts as absolute.
		if (normalized.startsWith("/") || normalized.matches("^[A-Za-z]:.*"))
		{
			throw new SecurityException("The archive entry '" + name + "' has an absolute path.");
		}
		for (String part : normalized.split("/"))
		{
			// Only whole ".." parts count: "a/../b" is refused, while "a..b/c" passes.
			if (part.equals(".."))
			{
				throw new SecurityException("The archive entry '" + name + "' points outside the archive.");
			}
		}
	}

	/**
	 * The bytes of the upload, whether ZK holds it in memory or as a stream, binary or text. Reading
	 * stops with a SecurityException once the size limit is passed.
	 */
	private static byte[] readMedia(Media m) throws IOException
	{
		if (m == null)
		{
			throw new SecurityException("No file was uploaded.");
		}
		if (m.isBinary())
		{
			if (m.inMemory())
			{
				// In-memory binary data is returned without a size check here;
				// processAndValidateZipUpload and processAndValidateXmlUpload apply
				// validateFileSize afterwards.
				return m.getByteData();
			}
			try (InputStream in = m.getStreamData())
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
					// Checked after each write, so at most one 8192-byte buffer beyond the limit
					// is held before the exception.
					if (out.size() > MAX_FILE_SIZE)
					{
						throw new SecurityException("The uploaded file is larger than the limit of "
								+ (MAX_FILE_SIZE / (1024 * 1024)) + " MB.");
					}
				}
				return out.toByteArray();
			}
		}
		if (m.inMemory())
		{
			return m.getStringData().getBytes(StandardCharsets.UTF_8);
		}
		try (Reader reader = m.getReaderData())
		{
			StringWriter out = new StringWriter();
			char[] buffer = new char[8192];
			int read;
			while ((read = reader.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
				// Text is measured in characters, so the UTF-8 bytes returned can be longer than
				// the count checked here.
				if (out.getBuffer().length() > MAX_FILE_SIZE)
				{
					throw new SecurityException("The uploaded file is larger than the limit of "
							+ (MAX_FILE_SIZE / (1024 * 1024)) + " MB.");
				}
			}
			return out.toString().getBytes(StandardCharsets.UTF_8);
		}
	}
}
