/*
 * Declares trendline, which accepts a series or a series array and produces a series array, with a
 * promptable regression type and projection. It creates TrendlineFunction instances bound to it.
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
 * Defines trendline, which fits regression trend lines (linear, power, exp, log) to each series and
 * returns them with the data, optionally projected a number of days ahead.
 */
public class TrendlineFunctionDef extends SimpleFunctionDef
{
	public TrendlineFunctionDef(String name)
	{
		super(name);
		// anyInputs stays false, so validateInputs warns when no input combination matches one of
		// these two signatures.
		transformations.add(new FunctionTransformation(new Class<?>[] { Series.class }, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { SeriesArray.class }, SeriesArray.class));
		// Comma-separated list of linear, power, exp (exponential) and log (logarithmic).
		addProp(TrendlineFunction.TYPE, PropertyDef.TYPE_STRING, true, false, TrendlineFunction.REGRESSION_LINEAR);
		// The projection default is the double 0.0, matching TYPE_DOUBLE.
		addProp(TrendlineFunction.PROJECTION, PropertyDef.TYPE_DOUBLE, true, false, 0.0);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new TrendlineFunction(inputs, props, this);
	}
}
