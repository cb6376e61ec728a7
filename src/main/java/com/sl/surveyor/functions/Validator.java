/*
 * Declares a single callback that checks one function and appends any problems to a shared map
 * from each function to its validation messages.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.log.ValidationMessage;

import java.util.Collection;
import java.util.Map;

/**
 * Checks one function in the context of an enclosing function (e.g. a data function inside a loop)
 * and adds any problems to the results, keyed by function.
 */
public interface Validator
{
	void validate(Function function, Map<Function, Collection<ValidationMessage>> results);
}
