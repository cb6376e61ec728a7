package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines ichart, which draws its data inputs as an interactive (Highcharts) chart in an Html
 * result; it takes the same properties as chart.
 */
public class IChartFunctionDef extends ChartFunctionDef
{
	public IChartFunctionDef(String name)
	{
		super(name);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new IChartFunction(inputs, props, this);
	}
}
