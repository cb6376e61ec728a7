/*
 * Each method takes a schedule and a list for EventMessages and returns a ReportEvent. One
 * generateReport overload is also given an existing event, and every method may throw any
 * Exception to its caller.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportSchedule;

import java.util.List;

/**
 * Publishes the reports of a schedule: creates the instances of a run and generates them.
 */
public interface ReportGenerator
{
	ReportEvent generateReport(ReportSchedule sched, List<EventMessage> messages) throws Exception;

	ReportEvent generateReport(ReportSchedule sched, ReportEvent event, List<EventMessage> messages) throws Exception;

	ReportEvent generateReportInstances(ReportSchedule sched, List<EventMessage> messages) throws Exception;
}
