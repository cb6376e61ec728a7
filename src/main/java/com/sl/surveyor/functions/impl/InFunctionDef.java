/*
 * Declares the properties of the loop's in function and builds InFunction instances from them. The
 * constructor registers every property once on this definition. createInstance later passes this
 * definition, the configured inputs and the property map to InFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines in, the first input of a loop: the items the loop iterates (groups, objects of a type,
 * instances or intervals), chosen by its properties, its selector inputs or its one data input.
 */
public class InFunctionDef extends SimpleFunctionDef
{
	public InFunctionDef(String name)
	{
		super(name);
		// Selector inputs, or the one data function whose instances are looped over.
		anyInputs = true;
		// What to list, e.g. "group".
		addProp("type", PropertyDef.TYPE_STRING, false, false);
		// recurse defaults to Boolean.TRUE and is the only property here with a default value.
		addProp("recurse", PropertyDef.TYPE_BOOLEAN, false, false, Boolean.TRUE);
		PropertyDef objectType = addProp(SimpleFunction.OBJECT_TYPE, PropertyDef.TYPE_OBJECT_TYPE, true, false);
		// setDependents ties objects to the object type property, so objects is declared as
		// depending on the type chosen here.
		objectType.setDependents("objects");
		addProp("objects", PropertyDef.TYPE_OBJECTS, true, false);
		// Comma-separated item names, or "$iterator" for the items of an enclosing loop.
		addProp("list", PropertyDef.TYPE_STRING, true, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new InFunction(inputs, props, this);
	}
}
