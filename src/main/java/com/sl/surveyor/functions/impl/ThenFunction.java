/*
 * Evaluates the then branch of an if function and holds the branch helpers it shares.
 * evaluateBranch and getBranchResultType work on any SimpleFunction branch. toCommonArray turns an
 * Array whose items all share one class into the array type for that class.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DataUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The branch of an if function that is evaluated when its condition holds. A single input gives
 * its result as it is; several inputs are evaluated in order and give an array of their results.
 */
public class ThenFunction extends SimpleFunction
{
	public ThenFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		return evaluateBranch(this, evalContext);
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		return getBranchResultType(this);
	}

	@Override
	public String getName()
	{
		return "then";
	}

	/**
	 * Evaluates the inputs of a branch (then, else): the result of a single input, or an array of
	 * the results of several, typed by their common class (Array when they differ).
	 */
	static Data evaluateBranch(SimpleFunction branch, Map evalContext) throws EvaluationException
	{
		List<Function> inputs = branch.getInputs();
		// A branch with no inputs is an error, not an empty result.
		if (inputs.isEmpty())
		{
			throw new EvaluationException(branch, "'" + branch.getName() + "' has no function to evaluate.");
		}
		if (inputs.size() == 1)
		{
			// A single input's result is returned unwrapped, even when it is null.
			return inputs.get(0).evaluate(evalContext, branch.getViewLogger());
		}
		Array results = new Array(branch.getName());
		for (Function f : inputs)
		{
			Data d = f.evaluate(evalContext, branch.getViewLogger());
			// Null results are dropped, so three inputs of which one gives null produce a two-item
			// array.
			if (d != null)
			{
				results.addItem(d);
			}
		}
		return toCommonArray(results);
	}

	static Collection<? extends Class<? extends Data>> getBranchResultType(SimpleFunction branch)
	{
		List<Function> inputs = branch.getInputs();
		// Mirrors evaluateBranch: one input keeps its own result types; otherwise each possible
		// type is replaced by the array type that holds it.
		if (inputs.size() == 1)
		{
			return inputs.get(0).getResultType();
		}
		Set<Class<? extends Data>> ret = new LinkedHashSet<Class<? extends Data>>();
		for (Function f : inputs)
		{
			for (Class<? extends Data> c : f.getResultType())
			{
				ret.add(DataUtils.getContainingArrayType(c));
			}
		}
		// With no inputs, or inputs that report no types, the branch reports plain Array.
		if (ret.isEmpty())
		{
			ret.add(Array.class);
		}
		return ret;
	}

	/**
	 * The items in the array type that holds their class (e.g. SeriesArray for Series), or the
	 * given array when the items are of different classes. The attributes come from the first item.
	 */
	static Array toCommonArray(Array arr)
	{
		List<Data> items = arr.getItems();
		if (items.isEmpty())
		{
			return arr;
		}
		// The exact runtime classes are compared, so a subclass and its parent count as different
		// and the plain array is returned.
		Class<? extends Data> itemClass = items.get(0).getClass();
		for (Data item : items)
		{
			if (item.getClass() != itemClass)
			{
				return arr;
			}
		}
		Array ret = DataUtils.getContainingArray(itemClass, arr.getName());
		for (Data item : items)
		{
			ret.addItem(item);
		}
		ret.setAttributes(items.get(0));
		// Set again after setAttributes so the array keeps the branch's name, whatever the copied
		// attributes hold.
		ret.setName(arr.getName());
		return ret;
	}
}
