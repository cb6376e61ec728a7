/*
 * Configures the scripting definition with any number of inputs, a code property, a library-script
 * property and one string property for each name in ScriptingFunction.VARS. createInstance wraps
 * these in a ScriptingFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines scripting, which runs a Groovy class (inline code or a library script) implementing
 * ScriptingFunctionInterface. Older views name it table-layout, table-style or table-join.
 */
public class ScriptingFunctionDef extends SimpleFunctionDef
{
	public ScriptingFunctionDef(String name)
	{
		super(name);
		// The script declares its own inputs and result types.
		anyInputs = true;
		addProp(ScriptingFunction.CODE, PropertyDef.TYPE_SCRIPT, false, false);
		addProp(ScriptingFunction.LIBRARY_SCRIPT, PropertyDef.TYPE_LIBRARY_SCRIPT, false, false);
		// The property names come from ScriptingFunction.VARS, so a name added there becomes a
		// property here as well.
		for (String var : ScriptingFunction.VARS)
		{
			addProp(var, PropertyDef.TYPE_STRING, true, false);
		}
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ScriptingFunction(inputs, props, this);
	}
}
