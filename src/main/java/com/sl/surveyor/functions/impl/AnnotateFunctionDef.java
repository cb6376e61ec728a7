/*
 * Declares the annotation function: one transformation from any Data to Data, a string text
 * property, and a point option that defaults to last; createInstance binds each new
 * AnnotateFunction to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines annotation, which wraps a data function and attaches a text annotation to a point of its
 * data for the charts.
 */
public class AnnotateFunctionDef extends SimpleFunctionDef
{
	public AnnotateFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Data.class));
		addProp("text", PropertyDef.TYPE_STRING, true, true);
		PropertyDef point = addProp("point", PropertyDef.TYPE_OPTION, false, false, "last");
		// These names must match the ones choosePoint tests; any other value fails at evaluation.
		point.setOptions(new String[] { "first", "last", "min", "max" });
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new AnnotateFunction(inputs, props, this);
	}
}
