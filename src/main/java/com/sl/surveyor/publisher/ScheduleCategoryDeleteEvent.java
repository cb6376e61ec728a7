/*
 * Announces a deleted category, carried as the event source.
 */
package com.sl.surveyor.publisher;

/**
 * A schedule category was deleted.
 */
public class ScheduleCategoryDeleteEvent extends ScheduleCategoryEvent
{
	public ScheduleCategoryDeleteEvent(ScheduleCategory category)
	{
		super(category);
	}
}
