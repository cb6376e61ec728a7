/*
 * Declares das-generate-autopredict-policies with two transformations that both produce a
 * TableData and with no properties. createInstance builds its
 * DasGenerateAutoPredictPoliciesFunction.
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
 * Defines das-generate-autopredict-policies, which takes the AutoPredict instances table and the
 * capacity-management table and produces a table of messages. Run, view and category come from the
 * evaluation context.
 */
public class DasGenerateAutoPredictPoliciesFunctionDef extends SimpleFunctionDef
{
	public DasGenerateAutoPredictPoliciesFunctionDef(String name)
	{
		super(name);
		// With two inputs, the first is the AutoPredict instances table and the second may be any
		// Data, here the capacity-management table.
		transformations.add(new FunctionTransformation(new Class<?>[] { TableData.class, Data.class }, TableData.class));
		// The one-input form lets the capacity-management table be left out.
		transformations.add(new FunctionTransformation(new Class<?>[] { TableData.class }, TableData.class));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new DasGenerateAutoPredictPoliciesFunction(inputs, props, this);
	}
}
