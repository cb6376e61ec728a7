/*
 * Event whose only data is the mail server object passed to the constructor, so receivers read the
 * current settings from that source.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.email.EmailServer;
import com.sl.surveyor.event.Event;

/**
 * The settings of the outgoing mail server changed; the source is the server as it is now set.
 * Windows that show whether e-mail can be sent refresh on it.
 */
public class EmailServerUpdateEvent extends Event<EmailServer>
{
	private static final long serialVersionUID = 1L;

	public EmailServerUpdateEvent(EmailServer server)
	{
		super(server);
	}
}
