/*
 * Defines linear-projection, which accepts either a single Series or a SeriesArray and always
 * yields a SeriesArray. The constructor registers the projection horizon, the date mode, a
 * schedule option and several display switches. createInstance passes them to
 * LinearProjectionFunction, whose constants name every property used here.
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
 * Defines linear-projection, which projects each series linearly a number of days ahead, or the
 * date at which a value is reached, optionally with a shadow series and the trend.
 */
public class LinearProjectionFunctionDef extends SimpleFunctionDef
{
	public LinearProjectionFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] { Series.class }, SeriesArray.class));
		// Registering both shapes lets either one series or a whole array feed the function, and
		// in both cases the caller receives a SeriesArray.
		transformations.add(new FunctionTransformation(new Class<?>[] { SeriesArray.class }, SeriesArray.class));
		// The horizon defaults to 30.0, which by the class description counts days ahead.
		addProp(LinearProjectionFunction.PROJECTION, PropertyDef.TYPE_DOUBLE, true, true, 30.0);
		addProp(LinearProjectionFunction.PROJECT_DATE, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		// The schedule option has no default, and its choices come from
		// LinearProjectionFunction.SCHEDULE_ALL.
		PropertyDef schedule = addProp(LinearProjectionFunction.SCHEDULE, PropertyDef.TYPE_OPTION, false, false);
		schedule.setOptions(LinearProjectionFunction.SCHEDULE_ALL);
		addProp(LinearProjectionFunction.STATIC, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		addProp(LinearProjectionFunction.DISPLAY_DATA, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		addProp(LinearProjectionFunction.SHADOW, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		addProp(LinearProjectionFunction.SHADOW_NAME, PropertyDef.TYPE_STRING, false, false);
		addProp(LinearProjectionFunction.SHOW_TREND, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		addProp(LinearProjectionFunction.PROJECTED_VALUE, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		// The growth override is the only number besides the horizon, and it has no default.
		addProp(LinearProjectionFunction.GROWTH_OVERRIDE, PropertyDef.TYPE_DOUBLE, true, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new LinearProjectionFunction(inputs, props, this);
	}
}
