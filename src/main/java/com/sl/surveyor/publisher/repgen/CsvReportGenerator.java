/*
 * Builds the report HTML with buildOutputHtml, turns it into CSV through ExportToFormat in render,
 * and writes the bytes with the PdfReportGenerator helper that saves to each report directory.
 * render is static and is also used by SurveyorEmailCsvReportGenerator, which sends the same bytes
 * by e-mail without file output.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.servlets.ExportToFormat;

import java.nio.charset.StandardCharsets;

/**
 * Publishes the tables of a report as a CSV file (UTF-8) to every location of the instance.
 */
public class CsvReportGenerator extends FileSystemReportGenerator
{
	private byte[] output;

	public CsvReportGenerator(ReportEventInstance rei)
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
		return ".csv";
	}

	@Override
	void getHtml(ReportSchedule schedule, String inputs) throws Exception
	{
		// output is set before saving, so getOutput returns the bytes even when a write below
		// fails.
		output = render(this, schedule, inputs);
		PdfReportGenerator.saveToReportDirs(this, output);
	}

	/**
	 * The content written by getHtml; null before.
	 */
	byte[] getOutput()
	{
		return output;
	}

	/**
	 * Renders the tables of the report of the schedule as CSV.
	 */
	static byte[] render(AbstractSurveyorReportGenerator g, ReportSchedule rs, String inputs) throws Exception
	{
		return ExportToFormat.getCsvOutput(g.buildOutputHtml(rs, inputs, g.getBaseDate())).getText()
				.getBytes(StandardCharsets.UTF_8);
	}
}
