/*
 * Describes save to the function framework as one Data input giving a Data result, with a key
 * string property. createInstance builds a SaveFunction from the given inputs and properties
 * together with this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines save, which stores (a copy of) the result of its input under a key, for load functions
 * evaluated later, and returns the result.
 */
public class SaveFunctionDef extends SimpleFunctionDef
{
	public SaveFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Data.class));
		// A template over group, object and the object type names, as for load.
		addProp("key", PropertyDef.TYPE_STRING, false, true);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		// The instance receives this definition as its def, beside the inputs and properties given
		// here.
		return new SaveFunction(inputs, props, this);
	}
}
