/*
 * Evaluation exception signalling that the user must pick an instance.
 */
package com.sl.surveyor.functions;

/**
 * Thrown after the instances of an object have been discovered into the options of a function's
 * "instance" property, to make the caller ask the user to choose one.
 */
public class InstanceRequiredException extends EvaluationException
{
	private static final long serialVersionUID = 1L;

	public InstanceRequiredException(Function f)
	{
		// A null function gives the message "An instance must be chosen for function".
		super(f, "An instance must be chosen for " + (f == null ? "function" : f.getName()));
	}
}
