/*
 * Announces a moved schedule. The schedule is the source, while the category it left and the
 * composer that moved it are kept in final fields read through getters. The new category is not
 * stored here.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.ui.SurveyorForwardComposer;

/**
 * A schedule was moved out of oldCategory, by the given window.
 */
public class ScheduleViewMoveEvent extends ScheduleViewEvent
{
	private final ScheduleCategory oldCategory;
	private final SurveyorForwardComposer mover;

	public ScheduleViewMoveEvent(ReportSchedule schedule, ScheduleCategory oldCategory, SurveyorForwardComposer mover)
	{
		super(schedule);
		this.oldCategory = oldCategory;
		this.mover = mover;
	}

	public ScheduleCategory getOldCategory()
	{
		return oldCategory;
	}

	public SurveyorForwardComposer getSurveyorComposer()
	{
		return mover;
	}
}
