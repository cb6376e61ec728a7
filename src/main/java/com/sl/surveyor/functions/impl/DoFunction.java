/*
 * Passes its single input through. evaluateEx checks that there is exactly one input and evaluates
 * it with the caller's context and this function's view logger. getResultType forwards that
 * input's result types, and the name is always do.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The body of a loop. LoopFunction evaluates the single input of its do function once for every
 * item; evaluated on its own, a do function gives the result of that input.
 */
public class DoFunction extends SimpleFunction
{
	public DoFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		// Zero inputs, or several, fail at evaluation with an EvaluationException that names the
		// count, for example "do must have exactly one input, not 2".
		if (inputs.size() != 1)
		{
			throw new EvaluationException(this, getName() + " must have exactly one input, not " + inputs.size());
		}
		return inputs.get(0).evaluate(evalContext, getViewLogger());
	}

	/**
	 * The result types of the single input, so that a loop reports the arrays of what its body
	 * produces.
	 */
	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		if (inputs.size() == 1)
		{
			return inputs.get(0).getResultType();
		}
		// With a wrong input count, the base result type is reported instead of failing.
		return super.getResultType();
	}

	@Override
	public String getName()
	{
		return "do";
	}
}
