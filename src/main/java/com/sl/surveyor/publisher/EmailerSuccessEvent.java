/*
 * Carries the EmailRecord of the stored e-mail that was sent.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

/**
 * A stored e-mail was sent.
 */
public class EmailerSuccessEvent extends Event<EmailRecord>
{
	public EmailerSuccessEvent(EmailRecord record)
	{
		super(record);
	}
}
