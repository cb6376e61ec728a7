/*
 * Declares get-object-data, naming OBJECTS and OBJECT_METRIC as its data properties and allowing
 * any inputs. It offers four input-less transformations and adds the objects, metric, display
 * template and summary properties. createInstance builds a GetObjectDataFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines get-object-data, which fetches a metric for a set of objects of one type, chosen directly
 * or by selector and property inputs.
 */
public class GetObjectDataFunctionDef extends SimpleDataFunctionDef
{
	public GetObjectDataFunctionDef(String name)
	{
		super(name);
		addDataProperties(GetObjectDataFunction.OBJECTS, GetObjectDataFunction.OBJECT_METRIC);
		// The inputs are selectors and properties, which produce no data.
		anyInputs = true;
		// The transformations still list no input types, because the selector and property inputs
		// add nothing to the data types.
		transformations.add(new FunctionTransformation(new Class<?>[] {}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, TableArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, MultiSeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, PropertyData.class));
		// Unset, the objects are those of the enclosing loop, else those the selectors pick.
		addProp(GetObjectDataFunction.OBJECTS, PropertyDef.TYPE_OBJECTS, true, false, AnObject.ITERATOR_NAME);
		PropertyDef metric = addProp(GetObjectDataFunction.OBJECT_METRIC, PropertyDef.TYPE_OBJECT_METRIC, true, true);
		metric.setSortOrder(8);
		// The display template has no default and is not among the data properties.
		addProp(GetObjectDataFunction.DISPLAY_TEMPLATE, PropertyDef.TYPE_STRING, false, false);
		// Summary type keeps the flags used in the other get definitions.
		addProp("summary-type", PropertyDef.TYPE_SUMMARY, true, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new GetObjectDataFunction(inputs, props, this);
	}
}
