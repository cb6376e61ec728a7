/*
 * Defines loop, which repeats its do input over a set of items. The constructor accepts either one
 * input (do alone) or two (in, then do), both producing an Array, and it registers the over option
 * plus the sorting and output switches. createInstance hands all of this to LoopFunction, whose
 * constants name the properties and their option lists.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines loop, which evaluates its do input once for every group, object, instance or interval
 * (from its optional in input) and produces an array of the results.
 */
public class LoopFunctionDef extends SimpleFunctionDef
{
	public LoopFunctionDef(String name)
	{
		super(name);
		// Inputs: [in] do.
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Array.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class, Data.class }, Array.class));
		// The choices (groups, subgroups, intervals, instances and the object types) are set by the loop.
		addProp(LoopFunction.OVER, PropertyDef.TYPE_OPTION, false, true);
		// Sorting defaults to LoopFunction.SORT_EXISTING with SORT_FORWARD order. Their choices
		// come from SORT_TYPES and SORT_DIRECTION, so any new default must be a member of those
		// arrays.
		PropertyDef sort = addProp(LoopFunction.SORT_TYPE, PropertyDef.TYPE_OPTION, false, false, LoopFunction.SORT_EXISTING);
		sort.setOptions(LoopFunction.SORT_TYPES);
		PropertyDef order = addProp(LoopFunction.SORT_ORDER, PropertyDef.TYPE_OPTION, false, false, LoopFunction.SORT_FORWARD);
		order.setOptions(LoopFunction.SORT_DIRECTION);
		// This and the three switches after it all default to Boolean.FALSE.
		addProp(LoopFunction.COLLAPSE_CONTENT, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		addProp(LoopFunction.EMPTY_LIST_ERROR, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		addProp(LoopFunction.HTML_SEPARATOR, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
		addProp(LoopFunction.IGNORE_EMPTY, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.FALSE);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new LoopFunction(inputs, props, this);
	}
}
