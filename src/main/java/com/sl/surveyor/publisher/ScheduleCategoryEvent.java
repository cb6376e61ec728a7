/*
 * Shared base for category events that fixes the Event source type to ScheduleCategory; subclasses
 * only name the change.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

/**
 * A change to a schedule category; the source is the category.
 */
public abstract class ScheduleCategoryEvent extends Event<ScheduleCategory>
{
	protected ScheduleCategoryEvent(ScheduleCategory category)
	{
		super(category);
	}
}
