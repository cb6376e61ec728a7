/*
 * Declares else with a Data-to-Data transformation and no properties, and createInstance builds an
 * ElseFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines else, the last input of an if function, evaluated when no condition holds.
 */
public class ElseFunctionDef extends SimpleFunctionDef
{
	public ElseFunctionDef(String name)
	{
		super(name);
		// Lets the branch hold several inputs, which ElseFunction turns into an array of their
		// results.
		anyInputs = true;
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Data.class));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ElseFunction(inputs, props, this);
	}
}
