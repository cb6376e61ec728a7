/*
 * Checked exception whose getMessage returns its own field rather than the superclass message, so
 * setMessage changes the text shown after the exception is created.
 */
package com.sl.surveyor.data.source;

/**
 * Thrown when the schema of a datasource cannot be discovered. The message is set after
 * construction and is shown to the user.
 */
public class IllegalSchemaException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String message;

	public IllegalSchemaException(String msg)
	{
		super(msg);
		this.message = msg;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	@Override
	public String getMessage()
	{
		return message;
	}
}
