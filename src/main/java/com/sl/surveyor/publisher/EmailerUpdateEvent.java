/*
 * Passes null to Event, so listeners get no record and learn only that something changed.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

/**
 * The stored e-mails changed; there is no source.
 */
public class EmailerUpdateEvent extends Event<Object>
{
	public EmailerUpdateEvent()
	{
		super(null);
	}
}
