/*
 * Renders the report to Word bytes with render, keeps them in output and writes them to the report
 * directories through PdfReportGenerator.saveToReportDirs. The weblink Word subclass reads them
 * back through getOutput to attach them, while the e-mail Word generator calls render alone
 * without writing files.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.utils.AsposeUtils;

/**
 * Publishes a report as a Word document (a .doc file holding DOCX content) to every location of
 * the instance.
 */
public class WordReportGenerator extends FileSystemReportGenerator
{
	private byte[] output;

	public WordReportGenerator(ReportEventInstance rei)
	{
		super(rei);
	}

	@Override
	protected String getFileNameStr()
	{
		// For example, a file name of sales gives sales.doc.
		return rei.getFileName() + getFileNameSuffix();
	}

	@Override
	protected String getFileNameSuffix()
	{
		return ".doc";
	}

	@Override
	void getHtml(ReportSchedule schedule, String inputs) throws Exception
	{
		output = render(this, schedule, inputs);
		// output is set before saving, so getOutput returns the rendered bytes even when saving
		// throws.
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
	 * Renders the report of the schedule as a Word document.
	 */
	static byte[] render(AbstractSurveyorReportGenerator g, ReportSchedule rs, String inputs) throws Exception
	{
		return AsposeUtils.convertHTMLToWord(g.getOfficeContent(rs, inputs), g.getBaseUrl() + "/");
	}
}
