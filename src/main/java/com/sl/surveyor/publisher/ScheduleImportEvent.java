/*
 * Signals an import; null is passed as the source, so no schedule is attached.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

/**
 * Schedules were imported; there is no source.
 */
public class ScheduleImportEvent extends Event<Object>
{
	public ScheduleImportEvent()
	{
		super(null);
	}
}
