/*
 * Announces a renamed category; the category is the event source.
 */
package com.sl.surveyor.publisher;

/**
 * A schedule category was renamed.
 */
public class ScheduleCategoryRenameEvent extends ScheduleCategoryEvent
{
	public ScheduleCategoryRenameEvent(ScheduleCategory category)
	{
		super(category);
	}
}
