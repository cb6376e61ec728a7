/*
 * Builds the failure message from the function's name, or "Function" when it is null, and the
 * input's simple class name, or "null".
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.data.Data;

/**
 * Thrown when a function receives an input of a data type that none of its transformations accepts.
 */
public class UnsupportedInputException extends EvaluationException
{
	private static final long serialVersionUID = 1L;

	public UnsupportedInputException(Function f, Data input)
	{
		super(f, (f == null ? "Function" : f.getName()) + " does not accept input of type "
				+ (input == null ? "null" : input.getClass().getSimpleName()));
	}
}
