/*
 * evaluateEx requires exactly two inputs and evaluates the first once to get the item list. It
 * then evaluates the second input for each item in a copied context and collects the results into
 * an Array. The finally block copies the __cache entry and every variable named in __variables
 * back into the caller's context, even when an item throws. The result goes through
 * ThenFunction.toCommonArray and takes the name and interval of the list. getResultType mirrors
 * this by mapping each result type of the second input to its containing array type.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates its second input once for every item of the array its first input produces (a single
 * result counts as one item), with the item in the evaluation context under the variable
 * property (default "item") and its position under "iteration", and produces an array of the
 * results. Items whose evaluation finds no data are left out. As in a loop, the per-item entries
 * stay in a copy of the context; only the cache and the declared variables are copied back.
 */
public class ForEachFunction extends SimpleFunction
{
	public static final String VARIABLE = "variable";

	public ForEachFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		if (inputs.size() != 2)
		{
			throw new EvaluationException(this, getName() + " needs two inputs (the list and the function to evaluate), not " + inputs.size());
		}
		Data list = inputs.get(0).evaluate(evalContext, getViewLogger());
		// The items are copied into a new list, so the loop does not walk the input Array
		// directly, and a non-array result becomes a one-item list.
		List<Data> items = list instanceof Array ? new ArrayList<Data>(((Array) list).getItems()) : Collections.singletonList(list);
		String variable = getPropString(VARIABLE, evalContext);
		// A blank or whitespace-only variable also falls back to item.
		if (variable == null || variable.trim().isEmpty())
		{
			variable = "item";
		}

		Array result = new Array(list.getName());
		// This is a shallow copy, so entries put for each item stay out of evalContext, but the
		// objects held in it are shared.
		Map itemContext = new HashMap(evalContext);
		itemContext.put("parentWasForEach", "true");
		try
		{
			int iteration = 0;
			for (Data item : items)
			{
				itemContext.put(variable, item);
				// Iteration counts from 0, so the third item sees 2.
				itemContext.put("iteration", iteration++);
				Data d;
				try
				{
					d = inputs.get(1).evaluate(itemContext, getViewLogger());
				}
				catch (NoDataException e)
				{
					getViewLogger().debug("No data for item " + item.getName() + ": " + e.getMessage());
					continue;
				}
				catch (NoMatchingDataException e)
				{
					getViewLogger().debug("No data for item " + item.getName() + ": " + e.getMessage());
					continue;
				}
				// A null result is dropped, and an empty one is kept only when allowEmptySeries
				// allows it for the item context.
				if (d != null && (allowEmptySeries(itemContext) || d.hasData()))
				{
					result.addItem(d);
				}
			}
		}
		finally
		{
			Object cache = itemContext.get("__cache");
			if (cache != null)
			{
				// Without this step, a cache filled during the items would be lost when the copied
				// context is discarded.
				evalContext.put("__cache", cache);
			}
			Set<String> vars = (Set<String>) itemContext.get("__variables");
			if (vars != null)
			{
				for (String name : vars)
				{
					evalContext.put(name, itemContext.get(name));
				}
			}
		}
		Array ret = ThenFunction.toCommonArray(result);
		ret.setName(list.getName());
		ret.setInterval(list.getInterval());
		return ret;
	}

	/**
	 * The arrays of what the second input produces.
	 */
	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		if (inputs.size() != 2)
		{
			return super.getResultType();
		}
		Set<Class<? extends Data>> ret = new LinkedHashSet<Class<? extends Data>>();
		for (Class<? extends Data> c : inputs.get(1).getResultType())
		{
			ret.add(DataUtils.getContainingArrayType(c));
		}
		return ret;
	}

	@Override
	public String getName()
	{
		return "for-each";
	}
}
