/*
 * Base for schedule events that types the Event source as ReportSchedule; subclasses add only
 * extra context.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

/**
 * A change to a schedule; the source is the schedule.
 */
public abstract class ScheduleViewEvent extends Event<ReportSchedule>
{
	protected ScheduleViewEvent(ReportSchedule schedule)
	{
		super(schedule);
	}
}
