/*
 * Unchecked exception for failures of the internal database, built from a message alone or from a
 * message and a cause.
 */
package com.sl.surveyor.db;

/**
 * A failure of the internal database. Unchecked.
 */
public class DBException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public DBException(String message)
	{
		super(message);
	}

	public DBException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
