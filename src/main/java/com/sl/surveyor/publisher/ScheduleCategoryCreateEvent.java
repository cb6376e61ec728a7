/*
 * Announces a new category; the category is passed to the base as the source.
 */
package com.sl.surveyor.publisher;

/**
 * A schedule category was created.
 */
public class ScheduleCategoryCreateEvent extends ScheduleCategoryEvent
{
	public ScheduleCategoryCreateEvent(ScheduleCategory category)
	{
		super(category);
	}
}
