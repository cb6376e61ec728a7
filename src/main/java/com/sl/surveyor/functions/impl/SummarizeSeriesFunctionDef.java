/*
 * Builds the definition of the summarize-series function: its three accepted signatures, its
 * summary-type option list and its grouping properties. It creates SummarizeSeriesFunction
 * instances bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Defines summarize-series, which combines its series (or the series of its arrays) into one series
 * per point in time (average, total, ...), optionally grouped by system, date, group, platform or
 * an object property.
 */
public class SummarizeSeriesFunctionDef extends SimpleFunctionDef
{
	public SummarizeSeriesFunctionDef(String name)
	{
		super(name);
		// With anyInputs set, validateInputs returns no warning whatever the inputs, so these
		// signatures are never checked there.
		anyInputs = true;
		transformations.add(new FunctionTransformation(new Class<?>[] { Series.class }, Series.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { Array.class }, Series.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { Array.class }, SeriesArray.class));
		// The type option is promptable and required, with average as its default.
		PropertyDef type = addProp(SummarizeSeriesFunction.TYPE_PROP, PropertyDef.TYPE_OPTION, true, true, "average");
		List<String> types = new ArrayList<String>();
		for (SummarizeSeriesFunction.Type t : SummarizeSeriesFunction.Type.values())
		{
			// The options are the lower-cased names of the Type constants; a constant TOTAL, for
			// example, would appear as total, and adding a constant adds an option.
			types.add(t.name().toLowerCase());
		}
		type.setOptions(types);
		// The choices are filled by the function from the data layer.
		addProp(SummarizeSeriesFunction.GROUP_BY, PropertyDef.TYPE_OPTION, false, false);
		addProp(SummarizeSeriesFunction.LEVEL, PropertyDef.TYPE_INTEGER, false, false);
		// Set by the migration of older views.
		addProp(SimpleFunction.OBJECT_TYPE, PropertyDef.TYPE_OBJECT_TYPE, false, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new SummarizeSeriesFunction(inputs, props, this);
	}
}
