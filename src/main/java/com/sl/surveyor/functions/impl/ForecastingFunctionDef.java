/*
 * Declares forecasting with three transformations: a Series or a SeriesArray can yield a
 * SeriesArray, and a Series can yield CategoryData. A long list of properties, keyed by
 * ForecastingFunction constants, configures the model, projection, smoothing parameters and
 * output. createInstance builds the ForecastingFunction that reads them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines forecasting, which forecasts each series with a statistical model (polynomial,
 * regression, moving averages, exponential smoothing) over the report interval and the projection,
 * or computes the model's accuracy indicators.
 */
public class ForecastingFunctionDef extends SimpleFunctionDef
{
	public ForecastingFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] { Series.class }, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { SeriesArray.class }, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { Series.class }, CategoryData.class));
		// The model choices and the default both come from ForecastingFunction, so a model added
		// to MODEL_TYPES there is offered here without a change.
		PropertyDef model = addProp(ForecastingFunction.MODEL_TYPE, PropertyDef.TYPE_OPTION, true, true, ForecastingFunction.DEFAULT_MODEL);
		model.setOptions(ForecastingFunction.MODEL_TYPES);
		// The projection defaults to 30.0 and is a double, so fractional values can be given.
		addProp(ForecastingFunction.PROJECTION, PropertyDef.TYPE_DOUBLE, true, true, 30.0);
		addProp("summary-type", PropertyDef.TYPE_SUMMARY, true, false);
		// Period and polynomial order have no default and stay unset unless given.
		addProp(ForecastingFunction.PERIOD, PropertyDef.TYPE_INTEGER, false, false);
		// Comma-separated weights of the weighted moving average.
		addProp(ForecastingFunction.WEIGHTS, PropertyDef.TYPE_STRING, false, false);
		addProp(ForecastingFunction.POLYNOMIAL_ORDER, PropertyDef.TYPE_INTEGER, false, false);
		// Best fit is on by default, while alpha, beta and gamma below are left without defaults.
		addProp(ForecastingFunction.EXPONENTIAL_BEST_FIT, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.TRUE);
		addProp(ForecastingFunction.EXPONENTIAL_ALPHA, PropertyDef.TYPE_DOUBLE, false, false);
		addProp(ForecastingFunction.EXPONENTIAL_BETA, PropertyDef.TYPE_DOUBLE, false, false);
		addProp(ForecastingFunction.EXPONENTIAL_GAMMA, PropertyDef.TYPE_DOUBLE, false, false);
		PropertyDef approach = addProp(ForecastingFunction.SIMPLE_EXP_APPROACH, PropertyDef.TYPE_OPTION, false, false);
		// Only SIMPLE_EXP_HUNTER and SIMPLE_EXP_ROBERTS can be chosen, and no default is set.
		approach.setOptions(new String[] { ForecastingFunction.SIMPLE_EXP_HUNTER, ForecastingFunction.SIMPLE_EXP_ROBERTS });
		addProp(ForecastingFunction.SEASONALITY_POINTS, PropertyDef.TYPE_INTEGER, false, false);
		// Comma-separated list of the indicators to compute instead of the forecast.
		addProp(ForecastingFunction.ACCURACY_INDICATORS, PropertyDef.TYPE_STRING, false, false);
		// Display data defaults to true, and projected value defaults to false.
		addProp(ForecastingFunction.DISPLAY_DATA, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.TRUE);
		addProp(ForecastingFunction.PROJECTED_VALUE, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ForecastingFunction(inputs, props, this);
	}
}
