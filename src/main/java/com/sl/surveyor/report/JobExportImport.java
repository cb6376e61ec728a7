/*
 * Backs up and restores the job history as text. exportJobs reads every job from a JobStore and
 * writes one tab-separated line per job, escaping the text fields. importJobs reads the lines
 * back, rebuilds each record through parse and unescape, and hands it to JobStore.importJob, which
 * keeps its id. Numbers and dates round-trip, but an empty text field always comes back as null.
 */
package com.sl.surveyor.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.List;

/**
 * Writes the job history to a backup file and reads it back. The file has a header line, then one
 * line per job with tab-separated fields (see HEADER). An empty field is a missing value;
 * backslash, tab and line breaks in text are escaped.
 */
public class JobExportImport
{
	static final String HEADER = "id\tviewId\tcategoryName\tviewName\tuserName\tintervalName\tstart\tend\tcpuTime\t"
			+ "queryTime\tfetchTime\tstatus";
	/**
	 * Equals the number of names in HEADER; parse rejects any line with a different count.
	 */
	private static final int FIELD_COUNT = 12;

	public JobExportImport()
	{
	}

	/**
	 * Writes every stored job. The writer is closed even when writing fails.
	 */
	public void exportJobs(JobStore store, Writer out) throws IOException
	{
		try
		{
			out.write(HEADER);
			out.write('\n');
			for (ViewExecutionRecord r : store.getAllJobs())
			{
				StringBuilder sb = new StringBuilder();
				sb.append(r.getId()).append('\t');
				// Null ids, dates and statuses become empty fields, which parse turns back into
				// null.
				sb.append(r.getViewId() == null ? "" : r.getViewId().toString()).append('\t');
				sb.append(escape(r.getCategoryName())).append('\t');
				sb.append(escape(r.getViewName())).append('\t');
				sb.append(escape(r.getUserName())).append('\t');
				sb.append(escape(r.getIntervalName())).append('\t');
				// Dates are written as epoch milliseconds so that parse can rebuild them with new
				// Date(long).
				sb.append(r.getStart() == null ? "" : Long.toString(r.getStart().getTime())).append('\t');
				sb.append(r.getEnd() == null ? "" : Long.toString(r.getEnd().getTime())).append('\t');
				sb.append(r.getCpuTime()).append('\t');
				sb.append(r.getQueryTime()).append('\t');
				sb.append(r.getFetchTime()).append('\t');
				// The last field ends with the line break instead of a tab.
				sb.append(r.getStatus() == null ? "" : r.getStatus().name()).append('\n');
				out.write(sb.toString());
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Stores every job of the file with its id. A line that cannot be read or stored is skipped
	 * and reported in messages, which hold only such problems.
	 */
	public void importJobs(Reader in, JobStore store, List<String> messages) throws IOException
	{
		BufferedReader reader = new BufferedReader(in);
		String line;
		int lineNo = 0;
		while ((line = reader.readLine()) != null)
		{
			lineNo++;
			if (line.isEmpty() || (lineNo == 1 && line.startsWith("id\t")))
			{
				continue;
			}
			try
			{
				// Parse and store failures are caught per line, so one bad line does not stop the
				// rest; lineNo also counts blank and header lines, so it matches the file.
				store.importJob(parse(line));
			}
			catch (Exception e)
			{
				messages.add("Job line " + lineNo + " was not restored: " + e.getMessage());
			}
		}
	}

	private static ViewExecutionRecord parse(String line)
	{
		// Limit -1 keeps trailing empty fields, so a line ending in a tab (an empty status) still
		// splits into 12 parts, not 11.
		String[] f = line.split("\t", -1);
		if (f.length != FIELD_COUNT)
		{
			throw new IllegalArgumentException("expected " + FIELD_COUNT + " fields but found " + f.length);
		}
		ViewExecutionRecord r = new ViewExecutionRecord();
		// A malformed number throws NumberFormatException here, which importJobs reports with its
		// line number.
		r.setId(Long.parseLong(f[0]));
		r.setViewId(f[1].isEmpty() ? null : Integer.valueOf(f[1]));
		r.setCategoryName(unescape(f[2]));
		r.setViewName(unescape(f[3]));
		r.setUserName(unescape(f[4]));
		r.setIntervalName(unescape(f[5]));
		r.setStart(f[6].isEmpty() ? null : new Date(Long.parseLong(f[6])));
		r.setEnd(f[7].isEmpty() ? null : new Date(Long.parseLong(f[7])));
		r.setCpuTime(Long.parseLong(f[8]));
		r.setQueryTime(Long.parseLong(f[9]));
		r.setFetchTime(Long.parseLong(f[10]));
		// The status must be an exact enum constant name, as written by name() in exportJobs, or
		// valueOf throws.
		r.setStatus(f[11].isEmpty() ? null : ViewExecutionEventType.valueOf(f[11]));
		return r;
	}

	private static String escape(String s)
	{
		// Both null and "" give an empty field, so the two cannot be told apart after import.
		if (s == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
		{
			switch (c)
			{
			// The backslash is escaped too, so a real tab in "a<tab>b" becomes a\tb while the
			// literal text a\tb becomes a\\tb, and unescape can tell them apart.
			case '\\':
				sb.append("\\\\");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String unescape(String s)
	{
		// An empty field means null, so a stored empty string is restored as null.
		if (s.isEmpty())
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash that is the last character has no following character and is kept as it
			// is.
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				// Any other escaped character is kept as it is, so \\ gives \ and an unknown \x
				// gives x.
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
