/*
 * Carries the failed EmailRecord as the source of the Event base type.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

/**
 * An e-mail could not be sent and was stored for a retry.
 */
public class EmailerFailEvent extends Event<EmailRecord>
{
	public EmailerFailEvent(EmailRecord record)
	{
		super(record);
	}
}
