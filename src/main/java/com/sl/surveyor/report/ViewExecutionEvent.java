/*
 * Passes the ViewExecution to the Event superclass as the event's subject and keeps the stage type
 * and an optional record beside it; the two-argument constructor delegates with a null record.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.event.Event;

/**
 * Raised when a view execution starts and when it ends. The record is null for the start.
 */
public class ViewExecutionEvent extends Event<ViewExecution>
{
	private final ViewExecutionEventType type;
	private final ViewExecutionRecord record;

	public ViewExecutionEvent(ViewExecutionEventType type, ViewExecution exec)
	{
		this(type, exec, null);
	}

	public ViewExecutionEvent(ViewExecutionEventType type, ViewExecution exec, ViewExecutionRecord record)
	{
		super(exec);
		this.type = type;
		this.record = record;
	}

	public ViewExecutionRecord getRecord()
	{
		return record;
	}

	public ViewExecutionEventType getType()
	{
		return type;
	}
}
