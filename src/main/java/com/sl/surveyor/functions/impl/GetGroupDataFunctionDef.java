/*
 * Declares get-group-data with three input-less transformations, to a SeriesArray, a
 * MultiSeriesArray or a TableArray. Its properties cover the group or the raw name patterns, the
 * conditions, the metric and several flags. createInstance builds a GetGroupDataFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines get-group-data, which fetches one metric for every member of a group (or, raw, for the
 * objects whose names match) and produces an array of the results, or their collapsed form.
 */
public class GetGroupDataFunctionDef extends SimpleDataFunctionDef
{
	public GetGroupDataFunctionDef(String name)
	{
		super(name);
		// These three keys are the data properties, and both condition properties are left out of
		// this list.
		addDataProperties("group", "names", "metric");
		transformations.add(new FunctionTransformation(new Class<?>[] {}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, MultiSeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, TableArray.class));
		addProp("group", PropertyDef.TYPE_GROUP, true, false);
		// Raw defaults to false, so the group is used unless raw is switched on.
		addProp(GetGroupDataFunction.RAW, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		// Regular expressions of object names, comma-separated, for raw mode.
		addProp(GetGroupDataFunction.NAMES, PropertyDef.TYPE_STRING, true, false);
		addProp("condition", PropertyDef.TYPE_STRING, false, false);
		// The data condition is a script property, unlike the plain-string condition above it.
		addProp(GetGroupDataFunction.DATA_CONDITION, PropertyDef.TYPE_SCRIPT, false, false);
		PropertyDef metric = addProp("metric", PropertyDef.TYPE_METRIC, true, true);
		metric.setSortOrder(8);
		addProp("summary-type", PropertyDef.TYPE_SUMMARY, true, false);
		addProp(GetGroupDataFunction.GET_GROUP, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		// Of the flags, only RECURSE defaults to true, while GET_GROUP, COLLAPSED,
		// FETCH_ACROSS_TYPES and SHOW_MIXED_GROUPS default to false.
		addProp(GetGroupDataFunction.RECURSE, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.TRUE);
		addProp(GetGroupDataFunction.COLLAPSED, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		addProp(GetGroupDataFunction.FETCH_ACROSS_TYPES, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		addProp(GetGroupDataFunction.SHOW_MIXED_GROUPS, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new GetGroupDataFunction(inputs, props, this);
	}
}
