/*
 * Replaces the HTML body of the e-mail generator with a Word attachment:
 * WordReportGenerator.render produces the bytes and attachmentContent wraps them after a short
 * note, while the inherited getHtml and endReport send it.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.email.EmailServer;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;

import javax.mail.Multipart;

/**
 * E-mails a report as an attached Word document, with no file output.
 */
public class SurveyorEmailWordReportGenerator extends SurveyorEmailReportGenerator
{
	public SurveyorEmailWordReportGenerator(ReportEventInstance rei, EmailServer smtp)
	{
		super(rei, smtp);
	}

	@Override
	protected Multipart buildContent(ReportSchedule schedule, String inputs) throws Exception
	{
		// Nothing is written to disk here; the rendered bytes exist only in the message, named
		// after the file name plus .doc.
		return attachmentContent(rei, WordReportGenerator.render(this, schedule, inputs), ".doc", "application/msword");
	}
}
