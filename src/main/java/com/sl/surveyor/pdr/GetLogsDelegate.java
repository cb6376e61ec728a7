/*
 * Returns the tail of the application log, read from the stream the provider supplies. The
 * requested count is first checked to lie from 1 to MAX_LINES. The whole log is then read line by
 * line, keeping only the last lines, which are joined with newlines. Failures are not thrown but
 * recorded in errorMessages, which every call clears first, so getErrorMessages reflects only the
 * latest call.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.utils.TomcatAppLogInputStreamProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegate for the get-logs request: the last lines of the application log.
 */
public class GetLogsDelegate
{
	private static final Logger logger = LoggerFactory.getLogger(GetLogsDelegate.class);

	static final int DEFAULT_LINES = 100;
	static final int MAX_LINES = 10000;

	/**
	 * Holds only the messages of the latest getApplicationLog call; callers read it after a null
	 * result.
	 */
	private final List<String> errorMessages = new ArrayList<>();
	private final TomcatAppLogInputStreamProvider provider;

	public GetLogsDelegate(TomcatAppLogInputStreamProvider provider)
	{
		this.provider = provider;
	}

	/**
	 * The last numLines lines of the log (DEFAULT_LINES when null), joined with new lines. The
	 * number may be a whole Number or a String holding one, from 1 to MAX_LINES; otherwise, or when
	 * the log cannot be read, an error message is recorded and null returned.
	 */
	public String getApplicationLog(Object numLinesArg)
	{
		errorMessages.clear();
		Integer numLines = toNumLines(numLinesArg);
		if (numLines == null)
		{
			errorMessages.add("numLines must be a whole number from 1 to " + MAX_LINES + ", not '" + numLinesArg + "'");
			return null;
		}
		// The initial capacity is capped at 1024 so a large count does not preallocate a large
		// array; the deque grows as lines arrive.
		Deque<String> lines = new ArrayDeque<>(Math.min(numLines, 1024));
		try (InputStream in = provider.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				if (lines.size() == numLines)
				{
					lines.removeFirst();
				}
				lines.addLast(line);
			}
		}
		catch (IOException e)
		{
			logger.warn("Unable to read the application log", e);
			errorMessages.add("Unable to read the application log: " + e.getMessage());
			return null;
		}
		return String.join("\n", lines);
	}

	private static Integer toNumLines(Object arg)
	{
		if (arg == null)
		{
			return DEFAULT_LINES;
		}
		long n;
		if (arg instanceof Number)
		{
			// For example 2.0 is accepted as 2 while 2.5 fails the rint test; NaN fails it too,
			// and infinities saturate on the cast and then fail the range check.
			double d = ((Number) arg).doubleValue();
			if (d != Math.rint(d))
			{
				return null;
			}
			n = (long) d;
		}
		else
		{
			try
			{
				// A string such as " 50 " parses to 50, while "2.0" or "abc" throws and is
				// rejected.
				n = Long.parseLong(arg.toString().trim());
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return n >= 1 && n <= MAX_LINES ? (int) n : null;
	}

	public List<String> getErrorMessages()
	{
		return Collections.unmodifiableList(errorMessages);
	}
}
