/*
 * Extends the PDF generator with an endReport that e-mails links through
 * SurveyorWeblinkHtmlReportGenerator.sendLinkEmail, attaching the PDF bytes from getOutput when
 * attach is true.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.email.EmailServer;
import com.sl.surveyor.publisher.ReportEventInstance;

/**
 * Publishes a report as a PDF file, then e-mails a link to it; with attach, the file is
 * attached as well.
 */
public class SurveyorWeblinkPdfReportGenerator extends PdfReportGenerator
{
	private final EmailServer smtp;
	private final boolean attach;

	public SurveyorWeblinkPdfReportGenerator(ReportEventInstance rei, EmailServer smtp, boolean attach)
	{
		super(rei);
		this.smtp = smtp;
		this.attach = attach;
	}

	@Override
	protected void endReport() throws Exception
	{
		// The attachment is named after the file name plus .pdf; with attach false, the suffix and
		// type are passed but never read.
		SurveyorWeblinkHtmlReportGenerator.sendLinkEmail(this, smtp, rei, attach ? getOutput() : null, ".pdf", "application/pdf");
	}
}
