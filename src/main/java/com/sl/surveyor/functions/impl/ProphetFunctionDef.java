/*
 * Defines prophet, which accepts a Series or a SeriesArray and always returns a SeriesArray. The
 * constructor registers the forecast horizon, the daily seasonality setting, an optional
 * replacement script, the summary type and the display switches. createInstance passes them to
 * ProphetFunction, whose constants name most of them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines prophet, which forecasts each series with Prophet (Python, through jep) a number of days
 * ahead.
 */
public class ProphetFunctionDef extends SimpleFunctionDef
{
	public ProphetFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] { Series.class }, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { SeriesArray.class }, SeriesArray.class));
		// The default is PROJECTION_DEFAULT cast to double, so the stored default matches the
		// property's double type.
		addProp(ProphetFunction.PROJECTION, PropertyDef.TYPE_DOUBLE, true, true, (double) ProphetFunction.PROJECTION_DEFAULT);
		// auto, True, False or a positive number of Fourier terms.
		addProp(ProphetFunction.DAILY_SEASONALITY, PropertyDef.TYPE_STRING, false, false, ProphetFunction.AUTO);
		// A Python script replacing the built-in one.
		addProp(ProphetFunction.SCRIPT_TEXT, PropertyDef.TYPE_SCRIPT, false, false);
		addProp("summary-type", PropertyDef.TYPE_SUMMARY, true, false);
		// Unlike linear-projection, display data defaults to Boolean.TRUE here.
		addProp(ProphetFunction.DISPLAY_DATA, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.TRUE);
		addProp(ProphetFunction.PROJECTED_VALUE, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ProphetFunction(inputs, props, this);
	}
}
