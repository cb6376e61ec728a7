/*
 * Announces a deleted schedule; the schedule is the event source.
 */
package com.sl.surveyor.publisher;

/**
 * A schedule was deleted.
 */
public class ScheduleViewDeleteEvent extends ScheduleViewEvent
{
	public ScheduleViewDeleteEvent(ReportSchedule schedule)
	{
		super(schedule);
	}
}
