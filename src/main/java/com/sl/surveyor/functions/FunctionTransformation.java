/*
 * Immutable pairing of input classes with a result class; accepts matches a concrete list of input
 * types against it.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.data.Data;

/**
 * One input signature that a function accepts, with the type of data it then produces.
 */
public class FunctionTransformation
{
	private final Class<?>[] inputClasses;
	private final Class<? extends Data> resultClass;

	public FunctionTransformation(Class<?>[] inputClasses, Class<? extends Data> resultClass)
	{
		// Cloned, so later changes to the caller's array do not alter the signature.
		this.inputClasses = inputClasses.clone();
		this.resultClass = resultClass;
	}

	/**
	 * True if there is one type per input class and each type is that class or a subclass of it.
	 */
	public boolean accepts(Class<? extends Data>... types)
	{
		// For example, a signature of two classes rejects one type or three types, and any null
		// type fails.
		if (types == null || types.length != inputClasses.length)
		{
			return false;
		}
		for (int i = 0; i < types.length; i++)
		{
			if (types[i] == null || !inputClasses[i].isAssignableFrom(types[i]))
			{
				return false;
			}
		}
		return true;
	}

	public Class<? extends Data> getResultClass()
	{
		return resultClass;
	}
}
