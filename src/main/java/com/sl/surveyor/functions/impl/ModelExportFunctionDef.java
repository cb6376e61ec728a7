/*
 * Defines model-export, which takes no inputs and can yield either Html or Text. The constructor
 * registers the system, interval, summary type, a text-only switch and the workload set option.
 * createInstance builds a ModelExportFunction, whose constants name most of these properties.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines model-export, which builds the capacity-model export files of one system and produces an
 * Html page with the download link (or the JSON as Text).
 */
public class ModelExportFunctionDef extends SimpleFunctionDef
{
	public ModelExportFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] {}, Html.class));
		// Both result types share the same empty input pattern, so the inputs alone cannot decide
		// between Html and Text.
		transformations.add(new FunctionTransformation(new Class<?>[] {}, Text.class));
		addProp(ModelExportFunction.OBJECT, PropertyDef.TYPE_SYSTEM, true, true);
		addProp(ModelExportFunction.INTERVAL, PropertyDef.TYPE_INTERVAL, true, true);
		addProp("summary-type", PropertyDef.TYPE_SUMMARY, true, false);
		// text-only defaults to Boolean.FALSE.
		addProp(ModelExportFunction.TEXT_ONLY, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		// Discovered by the function; "<NONE>" when the system has none.
		addProp(ModelExportFunction.WORKLOADSET, PropertyDef.TYPE_OPTION, true, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ModelExportFunction(inputs, props, this);
	}
}
