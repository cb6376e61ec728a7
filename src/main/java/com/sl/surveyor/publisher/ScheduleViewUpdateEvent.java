/*
 * Announces a changed schedule; unlike the other schedule events, its extra data is set after
 * construction. window stays null until setWindow is called, and userRunNow starts false and can
 * be turned on but never back off.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.ui.SurveyorForwardComposer;

/**
 * A schedule was changed, or a user asked to run it now. The window, when set, is the one that
 * made the change.
 */
public class ScheduleViewUpdateEvent extends ScheduleViewEvent
{
	private SurveyorForwardComposer window;
	private boolean userRunNow;

	public ScheduleViewUpdateEvent(ReportSchedule schedule)
	{
		super(schedule);
	}

	public SurveyorForwardComposer getWindow()
	{
		return window;
	}

	public void setWindow(SurveyorForwardComposer window)
	{
		this.window = window;
	}

	public boolean isUserRunNow()
	{
		return userRunNow;
	}

	public void setUserRunNow()
	{
		userRunNow = true;
	}
}
