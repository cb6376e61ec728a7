/*
 * Declares the arima function: it accepts a series or an array of series, gives an array of series
 * for either, lists the properties a view can set with their defaults, and builds one
 * ArimaFunction per use, handing it the inputs, the property values and this definition.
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
 * Defines arima, which forecasts each series with an ARIMA model (Python statsmodels, through jep)
 * a number of days ahead.
 */
public class ArimaFunctionDef extends SimpleFunctionDef
{
	public ArimaFunctionDef(String name)
	{
		super(name);
		// A single series and an array both give an array of series, so callers always get the
		// same result shape whichever input is used.
		transformations.add(new FunctionTransformation(new Class<?>[] { Series.class }, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { SeriesArray.class }, SeriesArray.class));
		addProp("projection", PropertyDef.TYPE_DOUBLE, true, true, 30.0);
		addProp("summary-type", PropertyDef.TYPE_SUMMARY, true, false);
		// "p,d,q", or "auto" to choose the order that fits best.
		addProp("order", PropertyDef.TYPE_STRING, false, false, "auto");
		// "P,D,Q,s" of the seasonal part, none if unset.
		addProp("seasonal-order", PropertyDef.TYPE_STRING, false, false);
		// A Python script replacing the built-in one.
		addProp("script_text", PropertyDef.TYPE_SCRIPT, false, false);
		addProp("display-data", PropertyDef.TYPE_BOOLEAN, false, false, Boolean.TRUE);
		addProp("projected-value", PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ArimaFunction(inputs, props, this);
	}
}
