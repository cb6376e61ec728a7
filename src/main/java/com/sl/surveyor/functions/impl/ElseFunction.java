/*
 * Delegates both evaluation and result types to the static branch helpers of ThenFunction and
 * passes itself, so that then and else follow the same rules.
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
 * The last input of an if function, evaluated when neither its condition nor any else-if holds.
 * Like then: a single input gives its result, several give an array of their results.
 */
public class ElseFunction extends SimpleFunction
{
	public ElseFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		// The helper receives this function and works on its inputs with the given context.
		return ThenFunction.evaluateBranch(this, evalContext);
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		return ThenFunction.getBranchResultType(this);
	}

	@Override
	public String getName()
	{
		// The name is always else, whatever name the definition carries.
		return "else";
	}
}
