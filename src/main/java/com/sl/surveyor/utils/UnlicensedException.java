/*
 * An unchecked licence failure with an optional message, so the methods that throw it need not
 * declare it.
 */
package com.sl.surveyor.utils;

/**
 * Thrown when the licence does not allow what was asked.
 */
public class UnlicensedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public UnlicensedException()
	{
		super();
	}

	public UnlicensedException(String message)
	{
		super(message);
	}
}
