package com.sl.surveyor.publisher;

/**
 * A schedule was renamed.
 */
public class ScheduleViewRenameEvent extends ScheduleViewEvent
{
	public ScheduleViewRenameEvent(ReportSchedule schedule)
	{
		super(schedule);
	}
}
