/*
 * Defines kpi-calculate-efficiency. The constructor registers a four-input Data transformation
 * producing TableData, the system, group and interval properties, a result option and four
 * headroom integers. createInstance builds a KpiCalculateEfficiencyFunction around them. The
 * no-argument constructor supplies the standard function name.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines kpi-calculate-efficiency, which recommends a right-sized configuration for a system from
 * its CPU, IO, memory and network inputs and produces a TableData. The shared "container" map
 * comes from the evaluation context.
 */
public class KpiCalculateEfficiencyFunctionDef extends SimpleFunctionDef
{
	public KpiCalculateEfficiencyFunctionDef()
	{
		// Delegates to the named constructor, so both ways of creating the definition register
		// identical properties.
		this("kpi-calculate-efficiency");
	}

	public KpiCalculateEfficiencyFunctionDef(String name)
	{
		super(name);
		// All four Data inputs are required together, because no shorter transformation is
		// registered.
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class, Data.class, Data.class, Data.class }, TableData.class));
		addProp("object", PropertyDef.TYPE_SYSTEM, true, true);
		addProp("group", PropertyDef.TYPE_GROUP, true, false);
		addProp(SimpleFunction.INTERVAL, PropertyDef.TYPE_INTERVAL, true, false);
		// The result option starts at KpiCalculateEfficiencyFunction.TYPE_COST, and setOptions
		// below limits its choices to TYPES_ALL.
		PropertyDef result = addProp(KpiCalculateEfficiencyFunction.PROP_DEF_FUNCTION_RESULT, PropertyDef.TYPE_OPTION, false, false,
				KpiCalculateEfficiencyFunction.TYPE_COST);
		result.setOptions(KpiCalculateEfficiencyFunction.TYPES_ALL);
		// Headroom percentages kept free on each resource.
		addProp("Headroom CPU", PropertyDef.TYPE_INTEGER, true, false, 0);
		// Each headroom defaults to 0, so no resource is held back unless one is set.
		addProp("Headroom IO", PropertyDef.TYPE_INTEGER, true, false, 0);
		addProp("Headroom Memory", PropertyDef.TYPE_INTEGER, true, false, 0);
		addProp("Headroom Network", PropertyDef.TYPE_INTEGER, true, false, 0);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new KpiCalculateEfficiencyFunction(inputs, props, this);
	}
}
