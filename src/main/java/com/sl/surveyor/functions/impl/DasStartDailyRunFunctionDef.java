/*
 * Declares das-start-daily-run with a single TableData-to-TableData transformation and no
 * properties. createInstance builds the DasStartDailyRunFunction, which asks for its run_type
 * itself.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines das-start-daily-run, which starts a DAS daily run for the services of its TableData
 * input and produces a table of messages. Its run_type is asked for at run time by the function.
 */
public class DasStartDailyRunFunctionDef extends SimpleFunctionDef
{
	public DasStartDailyRunFunctionDef(String name)
	{
		super(name);
		// No property is declared, so only this TableData input configures the function from the
		// definition.
		transformations.add(new FunctionTransformation(new Class<?>[] { TableData.class }, TableData.class));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new DasStartDailyRunFunction(inputs, props, this);
	}
}
