/*
 * Declares get-data by naming its data properties, offering four input-less transformations and
 * adding the object, group, metric, summary and condition properties. createInstance builds a
 * GetDataFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines get-data, which fetches one metric of one object over an interval. The result type is
 * the data type of the metric.
 */
public class GetDataFunctionDef extends SimpleDataFunctionDef
{
	public GetDataFunctionDef(String name)
	{
		super(name);
		// Each of these four keys is also declared with addProp below, so the two lists must use
		// the same strings.
		addDataProperties("object", "metric", "group", "condition");
		// With no inputs, the four result types cover every kind of data a metric may have, and
		// which one applies follows from the chosen metric.
		transformations.add(new FunctionTransformation(new Class<?>[] {}, Series.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, TableData.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, PropertyData.class));
		PropertyDef object = addProp("object", PropertyDef.TYPE_OBJECT, true, true);
		// Object sorts at 9 and metric at 8, the same numbers the other get definitions use.
		object.setSortOrder(9);
		addProp("group", PropertyDef.TYPE_GROUP, true, false);
		PropertyDef metric = addProp("metric", PropertyDef.TYPE_METRIC, true, true);
		metric.setSortOrder(8);
		addProp("summary-type", PropertyDef.TYPE_SUMMARY, true, false);
		// A condition on the object, for the object selector of the prompt.
		addProp("condition", PropertyDef.TYPE_STRING, false, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new GetDataFunction(inputs, props, this);
	}
}
