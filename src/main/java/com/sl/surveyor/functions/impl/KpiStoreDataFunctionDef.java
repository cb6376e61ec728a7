/*
 * Defines kpi-store-data as a pass-through: one TableData input gives a TableData result. A single
 * option property, limited to KpiStoreDataFunction.TYPES_ALL, picks the target table.
 * createInstance wraps the inputs and properties in a KpiStoreDataFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines kpi-store-data, which writes its TableData input into the KPI database table chosen by
 * function_result and returns the same table.
 */
public class KpiStoreDataFunctionDef extends SimpleFunctionDef
{
	public KpiStoreDataFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] { TableData.class }, TableData.class));
		// This option has no default, unlike the efficiency definition's result option.
		PropertyDef result = addProp(KpiStoreDataFunction.PROP_DEF_FUNCTION_RESULT, PropertyDef.TYPE_OPTION, false, true);
		result.setOptions(KpiStoreDataFunction.TYPES_ALL);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new KpiStoreDataFunction(inputs, props, this);
	}
}
