/*
 * Declares the three selector properties (name, match and filter) and creates SelectorFunction
 * instances bound to this definition. The no-argument constructor names the definition selector.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines selector, which chooses objects of one type for its parent (get-object-data, in): those
 * whose names match a pattern, or those a filter condition accepts.
 */
public class SelectorFunctionDef extends SimpleFunctionDef
{
	public SelectorFunctionDef()
	{
		// SelectorFunction builds its static DEFINITION through this constructor.
		this("selector");
	}

	public SelectorFunctionDef(String name)
	{
		super(name);
		// The name of the object type.
		addProp("name", PropertyDef.TYPE_STRING, false, true);
		// Glob pattern of object names.
		addProp("match", PropertyDef.TYPE_STRING, true, false);
		// Condition on the objects' properties.
		addProp("filter", PropertyDef.TYPE_STRING, true, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new SelectorFunction(inputs, props, this);
	}
}
