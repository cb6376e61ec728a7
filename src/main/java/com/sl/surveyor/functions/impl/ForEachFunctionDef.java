/*
 * Declares for-each with one transformation, an Array and any Data in and an Array out, plus the
 * variable property. createInstance builds a ForEachFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines for-each, which evaluates its second input once for every item of the array its first
 * input produces, with the item in the evaluation context, and produces an array of the results.
 */
public class ForEachFunctionDef extends SimpleFunctionDef
{
	public ForEachFunctionDef(String name)
	{
		super(name);
		// The second slot is the function evaluated per item, and ForEachFunction also treats a
		// non-array first result as a single item.
		transformations.add(new FunctionTransformation(new Class<?>[] { Array.class, Data.class }, Array.class));
		// The evaluation context key of the current item.
		addProp("variable", PropertyDef.TYPE_STRING, false, false, "item");
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ForEachFunction(inputs, props, this);
	}
}
