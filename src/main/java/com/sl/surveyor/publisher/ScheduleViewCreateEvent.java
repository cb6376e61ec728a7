/*
 * Adds to the schedule source the SurveyorForwardComposer that created it, returned by
 * getSurveyorComposer; the constructor does not check it, so it is null when the caller passed
 * null.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.ui.SurveyorForwardComposer;

/**
 * A schedule was created, by the given window.
 */
public class ScheduleViewCreateEvent extends ScheduleViewEvent
{
	private final SurveyorForwardComposer creator;

	public ScheduleViewCreateEvent(ReportSchedule schedule, SurveyorForwardComposer creator)
	{
		super(schedule);
		this.creator = creator;
	}

	public SurveyorForwardComposer getSurveyorComposer()
	{
		return creator;
	}
}
