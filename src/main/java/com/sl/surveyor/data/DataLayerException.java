/*
 * A checked exception for data layer failures, carrying a message and optionally the underlying
 * cause.
 */
package com.sl.surveyor.data;

/** A failure of the data layer to deliver what was asked of it, such as model input. */
public class DataLayerException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataLayerException(String message)
	{
		super(message);
	}

	public DataLayerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
