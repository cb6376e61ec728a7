/*
 * Holds a view's top-level functions as a FunctionContainer; getInputs exposes the very list the
 * constructor received, while copy builds a new body from f.copy() of each function.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions of a loaded view.
 */
public class ViewBody implements FunctionContainer
{
	private final List<Function> inputs;

	public ViewBody(List<Function> inputs)
	{
		// The list is stored as given, so the caller and this body share it.
		this.inputs = inputs;
	}

	/**
	 * The live, mutable list of top-level functions.
	 */
	@Override
	public List<Function> getInputs()
	{
		return inputs;
	}

	/**
	 * A deep copy: every function is copied.
	 */
	public ViewBody copy()
	{
		List<Function> copies = new ArrayList<Function>(inputs.size());
		for (Function f : inputs)
		{
			copies.add(f.copy());
		}
		return new ViewBody(copies);
	}
}
