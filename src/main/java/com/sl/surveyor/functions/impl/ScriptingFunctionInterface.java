/*
 * Declares the contract between a scripting function and the Groovy class it runs: evaluation,
 * extra properties, result types, input validation and cleanup. Two setters hand the script its
 * wrapping function and the app home.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.ValidationMessage;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Implemented by the Groovy classes of scripting functions (inline code or a script library). An
 * implementation needs a public no-argument constructor. Customer scripts implement this
 * interface, so it must stay stable.
 */
public interface ScriptingFunctionInterface
{
	/**
	 * Computes the function's result from the evaluation context.
	 */
	Data evaluate(Map evalContext, ViewLogger vl) throws EvaluationException;

	/**
	 * Extra properties the script needs when the view runs.
	 */
	Collection<PropertyDef> getInputProperties();

	/**
	 * The data types the script may return.
	 */
	Collection<? extends Class<? extends Data>> getResultTypes();

	/**
	 * Adds problems with the wrapping function's inputs to the results.
	 */
	void validateInputs(Map<Function, Collection<ValidationMessage>> results);

	/**
	 * Hands the script the ScriptingFunction that runs it; ScriptingFunctionAdapter keeps it in
	 * its function field.
	 */
	void setWrappingFunction(ScriptingFunction f);

	void setAppHome(File appHome);

	/**
	 * Releases whatever the script holds; called when the function is torn down.
	 */
	void reset();
}
