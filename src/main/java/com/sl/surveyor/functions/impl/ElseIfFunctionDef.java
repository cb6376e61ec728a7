/*
 * Declares else-if with one Data-to-Data transformation, the condition property keyed by
 * IfFunctionBase.CONDITION and an on-error option. createInstance builds the ElseIfFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines else-if, a further condition of an if function, evaluated with the engine and bindings of
 * the if; its single input is evaluated when the condition holds.
 */
public class ElseIfFunctionDef extends SimpleFunctionDef
{
	public ElseIfFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Data.class));
		// The keys are shared with IfFunctionBase, so the if function and its else-if use the same
		// property names.
		PropertyDef condition = addProp(IfFunctionBase.CONDITION, PropertyDef.TYPE_STRING, true, true);
		// Sort order 10 fixes where the condition sits among the properties.
		condition.setSortOrder(10);
		// Unset evaluates the input, as if the condition held.
		PropertyDef onError = addProp(IfFunctionBase.ON_ERROR, PropertyDef.TYPE_OPTION, false, false);
		// Only else and fail can be chosen, and no default is given.
		onError.setOptions(new String[] { "else", "fail" });
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ElseIfFunction(inputs, props, this);
	}
}
