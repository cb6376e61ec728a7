/*
 * Declares the chart function by setting the accepted inputs, one Data-to-Html transformation and
 * the chart properties with their defaults. createInstance then builds a ChartFunction bound to
 * this definition and to the given inputs and property values.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Defines chart, which draws its data inputs (and annotations) as a server-rendered chart image in
 * an Html result.
 */
public class ChartFunctionDef extends SimpleFunctionDef
{
	public ChartFunctionDef(String name)
	{
		super(name);
		// Relaxes the input rule, because a chart takes any number of data inputs and annotations,
		// more than the single Data slot of the transformation lists.
		anyInputs = true;
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Html.class));
		// Comma-separated chart type per series, e.g. "line,line".
		addProp("type", PropertyDef.TYPE_STRING, false, false, "line");
		addProp("title", PropertyDef.TYPE_STRING, true, false);
		PropertyDef size = addProp("size", PropertyDef.TYPE_STRING, false, false, "550x350");
		// The pattern needs digits, an x and more digits, as in the default 550x350, so a value
		// like 550 or 550x does not match it.
		size.setConstraints(Pattern.compile("\\d+x\\d+"));
		// Comma-separated axis ranges such as "0..100,0..".
		addProp("scales", PropertyDef.TYPE_STRING, false, false);
		addProp("shared-axis", PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		// Comma-separated numbers of the series drawn against the secondary axis.
		addProp("use-secondary-axis", PropertyDef.TYPE_STRING, false, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ChartFunction(inputs, props, this);
	}
}
