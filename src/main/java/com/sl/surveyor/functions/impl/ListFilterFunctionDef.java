/*
 * Defines list-filter with one Array-to-Array transformation and a single condition property, and
 * builds ListFilterFunction instances from them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines list-filter, which keeps the items of an array for which a JavaScript condition holds.
 */
public class ListFilterFunctionDef extends SimpleFunctionDef
{
	public ListFilterFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] { Array.class }, Array.class));
		// The condition is the JavaScript test applied to each item, and it has no default value.
		addProp(ListFilterFunction.CONDITION, PropertyDef.TYPE_STRING, true, true);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ListFilterFunction(inputs, props, this);
	}
}
