/*
 * Declares das-generate-daily-jobs with one transformation, a TableData of services in and a
 * TableData of messages out, and with no properties. createInstance builds the
 * DasGenerateDailyJobsFunction that does the dispatching.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines das-generate-daily-jobs, which dispatches the AutoPredict and AutoCalc jobs of a daily
 * run for the services of its TableData input and produces a table of messages.
 */
public class DasGenerateDailyJobsFunctionDef extends SimpleFunctionDef
{
	public DasGenerateDailyJobsFunctionDef(String name)
	{
		super(name);
		// No other input shape is declared for this function.
		transformations.add(new FunctionTransformation(new Class<?>[] { TableData.class }, TableData.class));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new DasGenerateDailyJobsFunction(inputs, props, this);
	}
}
