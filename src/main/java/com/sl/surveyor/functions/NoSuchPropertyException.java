/*
 * Reports a view property unknown to its function, keeping the offending name and value for
 * callers and quoting both in the message.
 */
package com.sl.surveyor.functions;

/**
 * Thrown when a view names a property that the function does not have.
 */
public class NoSuchPropertyException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;

	public NoSuchPropertyException(String name, String value)
	{
		super("No such property '" + name + "' (value '" + value + "')");
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
