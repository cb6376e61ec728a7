/*
 * Defines property with only two string properties, name and value, and builds PropertyFunction
 * instances that read them under the same names.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines property, an input of a data function that names an object property whose values the
 * data function reports (and, given a value, the objects must have).
 */
public class PropertyFunctionDef extends SimpleFunctionDef
{
	public PropertyFunctionDef(String name)
	{
		super(name);
		addProp("name", PropertyDef.TYPE_STRING, false, true);
		// These literals must stay equal to PropertyFunction.NAME and PropertyFunction.VALUE,
		// which the function looks up.
		addProp("value", PropertyDef.TYPE_STRING, true, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new PropertyFunction(inputs, props, this);
	}
}
