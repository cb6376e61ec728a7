/*
 * Declares then with any inputs of any data type and a Data result, and creates ThenFunction
 * instances bound to it.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines then, the branch of an if function evaluated when its condition holds.
 */
public class ThenFunctionDef extends SimpleFunctionDef
{
	public ThenFunctionDef(String name)
	{
		super(name);
		// anyInputs lets the branch hold any number of functions; validateInputs never warns for
		// it.
		anyInputs = true;
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Data.class));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ThenFunction(inputs, props, this);
	}
}
