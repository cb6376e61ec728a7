/*
 * Checked exception for evaluation failures that records which function failed.
 */
package com.sl.surveyor.functions;

/**
 * Thrown when a function cannot be evaluated. A cause that is an InterruptedException marks the
 * cancellation of the view execution; callers rethrow such exceptions unchanged.
 */
public class EvaluationException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialized, and getFunction returns null after deserialization.
	 */
	private final transient Function function;

	/**
	 * The function may be null, as InstanceRequiredException allows.
	 */
	public EvaluationException(Function f, String msg)
	{
		super(msg);
		this.function = f;
	}

	public EvaluationException(Function f, String msg, Throwable cause)
	{
		super(msg, cause);
		this.function = f;
	}

	/**
	 * The function whose evaluation failed.
	 */
	public Function getFunction()
	{
		return function;
	}
}
