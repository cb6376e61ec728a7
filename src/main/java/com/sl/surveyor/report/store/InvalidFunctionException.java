/*
 * A checked exception that keeps the function name, property name and value apart from the message
 * text, so callers can report each one; the message is built from all three even when the property
 * parts are empty.
 */
package com.sl.surveyor.report.store;

/**
 * Thrown while loading a view when a function is unknown or one of its properties is invalid. An
 * unknown function has an empty property name and value.
 */
public class InvalidFunctionException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String func;
	private final String propName;
	private final String value;

	public InvalidFunctionException(String func, String propName, String value)
	{
		super("Function '" + func + "' has invalid property " + propName + "='" + value + "'");
		this.func = func;
		this.propName = propName;
		this.value = value;
	}

	public String getFunc()
	{
		return func;
	}

	public String getPropName()
	{
		return propName;
	}

	public String getValue()
	{
		return value;
	}
}
