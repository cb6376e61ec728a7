/*
 * Declares do with a single Data-to-Data transformation and no properties. createInstance builds a
 * DoFunction, whose name is always do.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines do, the last input of a loop: the function evaluated for every item.
 */
public class DoFunctionDef extends SimpleFunctionDef
{
	public DoFunctionDef(String name)
	{
		super(name);
		// Any Data passes, so this declaration says nothing about what the body yields, and
		// DoFunction takes its result types from its input.
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Data.class));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new DoFunction(inputs, props, this);
	}
}
