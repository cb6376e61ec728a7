/*
 * Extends the CSV generator with an endReport that e-mails links to the written report through
 * SurveyorWeblinkHtmlReportGenerator.sendLinkEmail.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.email.EmailServer;
import com.sl.surveyor.publisher.ReportEventInstance;

/**
 * Publishes a report as a CSV file, then e-mails a link to it; with attach, the file is
 * attached as well.
 */
public class SurveyorWeblinkCsvReportGenerator extends CsvReportGenerator
{
	private final EmailServer smtp;
	private final boolean attach;

	public SurveyorWeblinkCsvReportGenerator(ReportEventInstance rei, EmailServer smtp, boolean attach)
	{
		super(rei);
		this.smtp = smtp;
		this.attach = attach;
	}

	@Override
	protected void endReport() throws Exception
	{
		// With attach false, null is passed, so sendLinkEmail adds no attachment and never reads
		// the suffix or type; otherwise the bytes from getOutput go out named after the file name
		// plus .csv.
		SurveyorWeblinkHtmlReportGenerator.sendLinkEmail(this, smtp, rei, attach ? getOutput() : null, ".csv", "text/csv");
	}
}
