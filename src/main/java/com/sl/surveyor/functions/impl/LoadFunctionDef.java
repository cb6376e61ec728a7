/*
 * Defines load as a data function, since it extends SimpleDataFunctionDef. Its key and remove
 * properties are read by the LoadFunction that createInstance builds.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines load, which returns (a copy of) the result that a save function stored under the key.
 */
public class LoadFunctionDef extends SimpleDataFunctionDef
{
	public LoadFunctionDef(String name)
	{
		super(name);
		// The empty input list means load takes no inputs, so its result comes entirely from what
		// was stored under the key.
		transformations.add(new FunctionTransformation(new Class<?>[] {}, Data.class));
		// A template over group, object and the object type names, as for save.
		addProp(LoadFunction.KEY, PropertyDef.TYPE_STRING, false, true);
		addProp(LoadFunction.REMOVE, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new LoadFunction(inputs, props, this);
	}
}
