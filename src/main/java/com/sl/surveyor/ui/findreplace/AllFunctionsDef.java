/*
 * A placeholder FunctionDef whose name serves as the catch-all choice in find/replace. It reports
 * no properties, transformations or validation messages, has no deprecation message and cannot be
 * instantiated.
 */
package com.sl.surveyor.ui.findreplace;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.ValidationMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The "[All Functions]" entry of the find/replace function list: a definition that stands for
 * every function and defines nothing itself.
 */
class AllFunctionsDef implements FunctionDef
{
	AllFunctionsDef()
	{
	}

	@Override
	public String getName()
	{
		return "[All Functions]";
	}

	/**
	 * Empty collections let callers iterate over this entry like any other definition, with no
	 * special case.
	 */
	@Override
	public Collection<PropertyDef> getProperties()
	{
		return Collections.emptyList();
	}

	@Override
	public Collection<FunctionTransformation> getTransformations()
	{
		return Collections.emptyList();
	}

	@Override
	public String getDeprecationMessage()
	{
		return null;
	}

	@Override
	public Collection<ValidationMessage> validateInputs(Function f)
	{
		return Collections.emptyList();
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		// Callers that create function instances must skip this entry, since it always throws.
		throw new UnsupportedOperationException("[All Functions] has no instances");
	}
}
