/*
 * Renders a report to PDF bytes and writes them to each report directory. render builds the report
 * text with buildOutputText and feeds it to the engine from ServletUtils.buildPDFEngine,
 * configured with getOutputHTML. saveToReportDirs and lastSegment are static helpers that
 * CsvReportGenerator also uses.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.servlets.ServletUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.MessageFormat;

/**
 * Publishes a report as a PDF file to every location of the instance.
 */
public class PdfReportGenerator extends FileSystemReportGenerator
{
	private byte[] output;

	public PdfReportGenerator(ReportEventInstance rei)
	{
		super(rei);
	}

	@Override
	protected String getFileNameStr()
	{
		return rei.getFileName() + getFileNameSuffix();
	}

	@Override
	protected String getFileNameSuffix()
	{
		return ".pdf";
	}

	@Override
	void getHtml(ReportSchedule schedule, String inputs) throws Exception
	{
		// output is kept before saving, so getOutput has it even when a write fails.
		output = render(this, schedule, inputs);
		saveToReportDirs(this, output);
	}

	/**
	 * The content written by getHtml; null before.
	 */
	byte[] getOutput()
	{
		return output;
	}

	/**
	 * Renders the report of the schedule as PDF.
	 */
	static byte[] render(AbstractSurveyorReportGenerator g, ReportSchedule rs, String inputs) throws Exception
	{
		String text = g.buildOutputText(rs, inputs, g.getBaseDate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ServletUtils.buildPDFEngine(g.getOutputHTML()).render(new StringReader(text), out);
		return out.toByteArray();
	}

	/**
	 * Writes the content to each report directory, under the file name of the matching location,
	 * and records where it was saved.
	 */
	static void saveToReportDirs(FileSystemReportGenerator g, byte[] content) throws IOException
	{
		String[] locations = g.rei.getLocations();
		for (int i = 0; i < g.getReportDirs().size(); i++)
		{
			File dir = g.getReportDirs().get(i);
			// Directory i pairs with location i and takes that location's last segment as the file
			// name; directories beyond the locations fall back to getFileNameStr. For example,
			// locations ["a/r1.pdf"] with two directories write r1.pdf, then the default name.
			String name = i < locations.length ? lastSegment(locations[i]) : g.getFileNameStr();
			OutputStream out = new FileOutputStream(new File(dir, name));
			try
			{
				out.write(content);
			}
			finally
			{
				out.close();
			}
			// The INFO message is added only after a write succeeds, so a failed write throws
			// before its directory is recorded and ends the loop.
			String msg = MessageFormat.format(g.bundle.getString("log.report_has_been_saved_to"), dir.getPath());
			g.rei.addMessage(EventMessage.Type.INFO, msg);
		}
	}

	/**
	 * The file name at the end of a location such as "reports/a/b.pdf" or "C:\out\b.pdf".
	 */
	static String lastSegment(String location)
	{
		// Both separators are checked, so either path style works; with neither, lastIndexOf gives
		// -1 and the whole string is kept, so "b.pdf" stays "b.pdf".
		int slash = Math.max(location.lastIndexOf('/'), location.lastIndexOf('\\'));
		return location.substring(slash + 1);
	}
}
