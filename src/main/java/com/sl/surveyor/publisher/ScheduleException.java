/*
 * Unchecked, so schedule store methods can throw it without declaring it; it carries only a
 * message.
 */
package com.sl.surveyor.publisher;

/**
 * A schedule store operation that cannot be done, such as adding an object that already has an
 * id.
 */
public class ScheduleException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ScheduleException(String message)
	{
		super(message);
	}
}
