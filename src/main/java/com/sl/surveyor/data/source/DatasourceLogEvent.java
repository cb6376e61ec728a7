/*
 * One event class with two forms chosen by constructor: a message form and a cleared form, told
 * apart by isCleared rather than by checking for a null message.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.log.EventMessage;

/**
 * Thrown when a datasource logs a message, or (cleared form, no message) when its log was
 * cleared.
 */
public class DatasourceLogEvent extends DatasourceEvent
{
	private static final long serialVersionUID = 1L;

	private final EventMessage message;
	private final boolean cleared;

	public DatasourceLogEvent(Datasource source, EventMessage message)
	{
		super(source);
		this.message = message;
		this.cleared = false;
	}

	/** The cleared form. */
	public DatasourceLogEvent(Datasource source)
	{
		super(source);
		this.message = null;
		this.cleared = true;
	}

	/** Null for the cleared form. */
	public EventMessage getMessage()
	{
		return message;
	}

	public boolean isCleared()
	{
		return cleared;
	}
}
