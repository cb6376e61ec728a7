/*
 * Declares variable with a required name, an optional script value, a script-engine option and a
 * return-result flag, and creates VariableFunction instances bound to it.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines variable, which sets a named variable for the functions evaluated after it (Groovy), or
 * computes data from its inputs a, b, c, ... in a Groovy or Python script.
 */
public class VariableFunctionDef extends SimpleFunctionDef
{
	public VariableFunctionDef(String name)
	{
		super(name);
		anyInputs = true;
		// The empty signature covers use with no inputs and yields Html; with anyInputs set,
		// neither signature restricts validation.
		transformations.add(new FunctionTransformation(new Class<?>[] {}, Html.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Data.class));
		addProp(VariableFunction.NAME, PropertyDef.TYPE_STRING, false, true);
		// Empty: the variable takes the result of the first input.
		addProp(VariableFunction.VALUE, PropertyDef.TYPE_SCRIPT, false, false);
		// Only groovy and python are offered, with groovy as the default.
		PropertyDef engine = addProp("engine-type", PropertyDef.TYPE_OPTION, false, false, "groovy");
		engine.setOptions(new String[] { "groovy", "python" });
		addProp(VariableFunction.RETURN_RESULT, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new VariableFunction(inputs, props, this);
	}
}
