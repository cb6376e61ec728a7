/*
 * Sets up kpi-calculate-chargeback-utilization with the same input shape and properties as the
 * allocation definition: one Data input mapped to TableData, plus object, group and interval.
 * createInstance is where the runtime KpiCalculateChargebackUtilizationFunction is made, and it
 * receives this definition along with the inputs and properties.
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
 * Defines kpi-calculate-chargeback-utilization, which charges the cost of a system by its measured
 * utilization and produces a TableData. The shared "container" map comes from the evaluation
 * context.
 */
public class KpiCalculateChargebackUtilizationFunctionDef extends SimpleFunctionDef
{
	public KpiCalculateChargebackUtilizationFunctionDef(String name)
	{
		super(name);
		// One input of any Data subtype produces a TableData.
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, TableData.class));
		addProp("object", PropertyDef.TYPE_SYSTEM, true, true);
		addProp("group", PropertyDef.TYPE_GROUP, true, false);
		addProp(SimpleFunction.INTERVAL, PropertyDef.TYPE_INTERVAL, true, true);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new KpiCalculateChargebackUtilizationFunction(inputs, props, this);
	}
}
