/*
 * Checks how GetLogsDelegate returns the last N lines of the application log and how it reports
 * bad arguments or a log it cannot read.
 */
package com.sl.surveyor.pdr;

import static org.junit.jupiter.api.Assertions.*;

import com.sl.surveyor.utils.TomcatAppLogInputStreamProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetLogsDelegateTest
{
	@TempDir
	Path dir;

	/**
	 * The anonymous provider opens the given file anew on every call, so the same delegate can
	 * read the log more than once.
	 */
	private GetLogsDelegate delegateFor(Path log)
	{
		return new GetLogsDelegate(new TomcatAppLogInputStreamProvider()
		{
			@Override
			public InputStream getInputStream() throws IOException
			{
				return new FileInputStream(log.toFile());
			}
		});
	}

	@Test
	void lastLines() throws Exception
	{
		Path log = Files.write(dir.resolve("app.log"), "1\n2\n3\n4\n5\n".getBytes());
		GetLogsDelegate d = delegateFor(log);
		// A Long and a String with spaces are both accepted as the line count.
		assertEquals("4\n5", d.getApplicationLog(2L));
		assertEquals("3\n4\n5", d.getApplicationLog(" 3 "));
		// Null means 100 lines, so a five-line file comes back whole, without a trailing newline.
		assertEquals("1\n2\n3\n4\n5", d.getApplicationLog(null), "default 100 lines");
		assertTrue(d.getErrorMessages().isEmpty());
	}

	@Test
	void invalidArgumentsAndUnreadableLog() throws Exception
	{
		GetLogsDelegate d = delegateFor(Files.write(dir.resolve("app.log"), "x\n".getBytes()));
		// Text, zero, a negative number, a count above 10000 and a fraction are all rejected; each
		// gives null and exactly one error, so errors from earlier calls are not kept.
		for (Object bad : new Object[] { "abc", 0, -1, 10001, 2.5 })
		{
			assertNull(d.getApplicationLog(bad), String.valueOf(bad));
			assertEquals(1, d.getErrorMessages().size());
		}
		// 10000 is the largest count accepted.
		assertEquals("x", d.getApplicationLog(10000));
		GetLogsDelegate missing = delegateFor(dir.resolve("missing.log"));
		assertNull(missing.getApplicationLog(5));
		// A file that cannot be opened gives null and an error message instead of an exception.
		assertTrue(missing.getErrorMessages().get(0).startsWith("Unable to read the application log"));
	}
}
