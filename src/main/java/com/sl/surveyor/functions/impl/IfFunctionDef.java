package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines if, which evaluates a JavaScript or Groovy condition over its expression inputs (bound as
 * a, b, c, ...) and then its then, else-if or else input.
 */
public class IfFunctionDef extends SimpleFunctionDef
{
	public IfFunctionDef(String name)
	{
		super(name);
		// Inputs: expressions..., then, else-if..., [else]; checked by the function itself.
		anyInputs = true;
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Data.class));
		PropertyDef condition = addProp(IfFunctionBase.CONDITION, PropertyDef.TYPE_STRING, true, true);
		condition.setSortOrder(10);
		PropertyDef engine = addProp(IfFunctionBase.ENGINE_TYPE, PropertyDef.TYPE_OPTION, false, false, "groovy");
		engine.setOptions(new String[] { "javascript", "groovy" });
		// Unset fails, like "fail".
		PropertyDef onError = addProp(IfFunctionBase.ON_ERROR, PropertyDef.TYPE_OPTION, false, false);
		onError.setOptions(new String[] { "then", "else", "fail" });
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new IfFunction(inputs, props, this);
	}
}
