/*
 * Carries the DataLayer whose systems changed as its event source and passes it straight to the
 * Event constructor.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

/** The data layer's list of systems changed (systems were discovered, updated or removed). */
public class SystemsUpdatedEvent extends Event<DataLayer>
{
	private static final long serialVersionUID = 1L;

	public SystemsUpdatedEvent(DataLayer source)
	{
		super(source);
	}
}
