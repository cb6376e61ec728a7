/*
 * Declares the report generator contract: generateReport runs a schedule and returns the resulting
 * ReportEventInstance, and the base date accessors let a caller fix the date the report covers.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;

import java.util.Date;
import java.util.List;

/**
 * Generates the output of one report instance. The base date is the date the report is for.
 */
public interface SurveyorReportGenerator
{
	ReportEventInstance generateReport(ReportSchedule sched, List<EventMessage> messages) throws Exception;

	Date getBaseDate();

	void setBaseDate(Date baseDate);
}
