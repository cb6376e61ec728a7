/*
 * Supplies the e-mail content for the e-mail generator base class. It takes the CSV bytes from
 * CsvReportGenerator.render and passes them to attachmentContent as a text/csv part with a .csv
 * suffix.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.email.EmailServer;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;

import javax.mail.Multipart;

/**
 * E-mails a report as an attached CSV, with no file output.
 */
public class SurveyorEmailCsvReportGenerator extends SurveyorEmailReportGenerator
{
	public SurveyorEmailCsvReportGenerator(ReportEventInstance rei, EmailServer smtp)
	{
		super(rei, smtp);
	}

	@Override
	protected Multipart buildContent(ReportSchedule schedule, String inputs) throws Exception
	{
		return attachmentContent(rei, CsvReportGenerator.render(this, schedule, inputs), ".csv", "text/csv");
	}
}
