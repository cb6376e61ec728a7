/*
 * Declares get-instance-data with two input-less transformations, to a SeriesArray or a Series.
 * Its properties cover the object, instance, instance metric, format, discovery metric, summary
 * and condition. createInstance builds a GetInstanceDataFunction.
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
 * Defines get-instance-data, which discovers the instances (disks, CPUs, ...) of an object and
 * fetches a metric for the chosen ones, as a SeriesArray or a single Series.
 */
public class GetInstanceDataFunctionDef extends SimpleDataFunctionDef
{
	public GetInstanceDataFunctionDef(String name)
	{
		super(name);
		addDataProperties("object", "instance-metric", "condition");
		transformations.add(new FunctionTransformation(new Class<?>[] {}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, Series.class));
		PropertyDef object = addProp("object", PropertyDef.TYPE_OBJECT, true, true);
		object.setSortOrder(9);
		// Instance names; "<discover>" fills the choices, "$iterator" follows a loop over instances.
		addProp(GetInstanceDataFunction.INSTANCE, PropertyDef.TYPE_STRING, true, true);
		PropertyDef metric = addProp(GetInstanceDataFunction.INSTANCE_METRIC, PropertyDef.TYPE_INSTANCE_METRIC, true, true);
		metric.setSortOrder(8);
		// Format defaults to FORMAT_SIMPLE and is limited to FORMAT_ALL, and to-series defaults to
		// false.
		PropertyDef format = addProp(GetInstanceDataFunction.FORMAT, PropertyDef.TYPE_OPTION, false, false,
				GetInstanceDataFunction.FORMAT_SIMPLE);
		format.setOptions(GetInstanceDataFunction.FORMAT_ALL);
		addProp(GetInstanceDataFunction.TO_SERIES, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		// The metric whose instances are discovered.
		addProp(GetInstanceDataFunction.DISCOVERY, PropertyDef.TYPE_STRING, false, false);
		// Summary type and condition are added last, with the same flags they have in get-data.
		addProp("summary-type", PropertyDef.TYPE_SUMMARY, true, false);
		addProp("condition", PropertyDef.TYPE_STRING, false, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new GetInstanceDataFunction(inputs, props, this);
	}
}
