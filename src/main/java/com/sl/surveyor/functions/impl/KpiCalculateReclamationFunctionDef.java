/*
 * Defines kpi-calculate-reclamation, where three Series inputs map to one TableData. The system,
 * group and interval properties, plus three per-resource percentage limits, configure the
 * KpiCalculateReclamationFunction that createInstance builds.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines kpi-calculate-reclamation, which classifies a system as used, unused or unavailable from
 * the maxima of its CPU, IO and network inputs and produces a TableData.
 */
public class KpiCalculateReclamationFunctionDef extends SimpleFunctionDef
{
	public KpiCalculateReclamationFunctionDef(String name)
	{
		super(name);
		// Unlike the other KPI definitions here, the inputs must be Series rather than any Data,
		// and three are expected.
		transformations.add(new FunctionTransformation(new Class<?>[] { Series.class, Series.class, Series.class }, TableData.class));
		addProp("object", PropertyDef.TYPE_SYSTEM, true, true);
		addProp("group", PropertyDef.TYPE_GROUP, true, false);
		addProp(SimpleFunction.INTERVAL, PropertyDef.TYPE_INTERVAL, true, true);
		// Percentages below which a resource counts as unused.
		addProp("Max CPU", PropertyDef.TYPE_DOUBLE, true, false, 5.0);
		// Every limit defaults to 5.0. With those defaults, a resource whose maximum is 4.9 falls
		// below the limit and one at 5.0 does not.
		addProp("Max IO", PropertyDef.TYPE_DOUBLE, true, false, 5.0);
		addProp("Max Network", PropertyDef.TYPE_DOUBLE, true, false, 5.0);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new KpiCalculateReclamationFunction(inputs, props, this);
	}
}
