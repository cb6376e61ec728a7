/*
 * Reports an evaluation whose result came out empty, naming the given function, or the word
 * "function" when none is given.
 */
package com.sl.surveyor.functions;

/**
 * Thrown when a function's result is empty and empty results are not allowed.
 */
public class NoMatchingDataException extends EvaluationException
{
	private static final long serialVersionUID = 1L;

	public NoMatchingDataException(Function f)
	{
		super(f, "No data matched for " + (f == null ? "function" : f.getName()));
	}
}
