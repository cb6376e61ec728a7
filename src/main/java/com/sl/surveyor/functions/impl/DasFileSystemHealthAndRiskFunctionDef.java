/*
 * Declares das-filesystem-health-and-risk with two input-less transformations, so its result is a
 * SeriesArray or a Series. One option property picks which result is computed. createInstance
 * binds a DasFileSystemHealthAndRiskFunction to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines das-filesystem-health-and-risk, which computes file-system health, risk and days-to-full
 * results (function_result) from the DAS data; the run, work, service, growth and threshold
 * values come from the evaluation context.
 */
public class DasFileSystemHealthAndRiskFunctionDef extends SimpleFunctionDef
{
	public DasFileSystemHealthAndRiskFunctionDef(String name)
	{
		super(name);
		// The empty input arrays mean the function takes no data inputs, so everything it reads
		// comes from the context.
		transformations.add(new FunctionTransformation(new Class<?>[] {}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, Series.class));
		PropertyDef result = addProp(DasFileSystemHealthAndRiskFunction.PROP_DEF_FUNCTION_RESULT, PropertyDef.TYPE_OPTION, false, true);
		// The options come from DasFileSystemHealthAndRiskFunction.TYPES_ALL, which keeps the
		// definition and the function on one list of result names.
		result.setOptions(DasFileSystemHealthAndRiskFunction.TYPES_ALL);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new DasFileSystemHealthAndRiskFunction(inputs, props, this);
	}
}
