package com.sl.surveyor.functions;

import java.util.List;

/**
 * Anything that holds an ordered list of functions: a function (its inputs) or a view (its
 * top-level functions).
 */
public interface FunctionContainer
{
	/**
	 * The live, mutable list of contained functions.
	 */
	List<Function> getInputs();
}
