/*
 * Unchecked exception for a failed conversion of a property value, with an optional cause.
 */
package com.sl.surveyor.functions;

/**
 * Thrown when a value cannot be converted to the type of a property.
 */
public class InvalidPropertyException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InvalidPropertyException(String msg)
	{
		super(msg);
	}

	public InvalidPropertyException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
