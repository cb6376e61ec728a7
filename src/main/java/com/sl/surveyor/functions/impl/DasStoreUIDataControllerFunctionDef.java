/*
 * Declares das-store-uidata-controller with two transformations that both produce a TableData of
 * messages. createInstance builds a DasStoreUIDataControllerFunction.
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
 * Defines das-store-uidata-controller, which follows the progress of a daily run and produces a
 * table of messages. Run, work, delay, view and category come from the evaluation context.
 */
public class DasStoreUIDataControllerFunctionDef extends SimpleFunctionDef
{
	public DasStoreUIDataControllerFunctionDef(String name)
	{
		super(name);
		// The input-less form works from the evaluation context alone.
		transformations.add(new FunctionTransformation(new Class<?>[] {}, TableData.class));
		// An optional Data input of any type is also accepted. No property is declared, so the
		// definition itself sets nothing.
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, TableData.class));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new DasStoreUIDataControllerFunction(inputs, props, this);
	}
}
