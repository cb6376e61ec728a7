/*
 * Holds the name, the ordered property templates and the accepted input signatures that every
 * function definition shares, and checks a function's inputs against those signatures. The
 * constructor seeds propDefs with the common templates. Subclass constructors then append their
 * own templates through addProp and fill transformations. getProperties and getTransformations
 * expose both lists read-only, so changes happen only through subclass code. validateInputs tries
 * every combination of the inputs' result types and stops at the first one a transformation
 * accepts; createInstance is left to the subclass, which builds the matching Function.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of the function definitions: a name, the property templates (the common ones every
 * function has, plus those the subclass adds to propDefs) and the accepted input signatures (which
 * the subclass adds to transformations).
 */
public abstract class SimpleFunctionDef implements FunctionDef
{
	/**
	 * Filled by subclass constructors; when the list is empty, validateInputs checks nothing.
	 */
	protected final List<FunctionTransformation> transformations = new ArrayList<FunctionTransformation>();
	/**
	 * Insertion order is kept: the common templates come first, then the subclass's.
	 */
	protected final List<PropertyDef> propDefs = new ArrayList<PropertyDef>();
	/**
	 * Set by definitions of functions that take any number of inputs of any type; their inputs are
	 * not checked against the transformations.
	 */
	protected boolean anyInputs;
	private final String name;

	protected SimpleFunctionDef(String name)
	{
		this.name = name;
		// The common templates are added before any subclass code runs, so every definition starts
		// with the same list in the same order.
		propDefs.add(new PropertyDef("id", PropertyDef.TYPE_STRING, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.LABEL, PropertyDef.TYPE_STRING, true, false));
		propDefs.add(new PropertyDef(SimpleFunction.DESCRIPTION, PropertyDef.TYPE_HTML, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.DISPLAY_NAME, PropertyDef.TYPE_STRING, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.METRIC_NAME, PropertyDef.TYPE_STRING, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.INPUT_LABELS, PropertyDef.TYPE_STRING, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.PRE_EXEC, PropertyDef.TYPE_SCRIPT, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.POST_EXEC, PropertyDef.TYPE_SCRIPT, false, false));
		// Evaluation reads the raw value, so an unset allow-empty leaves the caller's setting in
		// force; functions that resolve it as a property get false.
		PropertyDef allowEmpty = new PropertyDef(SimpleFunction.ALLOW_EMPTY, PropertyDef.TYPE_BOOLEAN, false, false);
		allowEmpty.setPropertyValue(Boolean.FALSE);
		propDefs.add(allowEmpty);
		propDefs.add(new PropertyDef(SimpleFunction.IGNORE_ERRORS, PropertyDef.TYPE_BOOLEAN, false, false));
		PropertyDef disabled = new PropertyDef(SimpleFunction.DISABLED, PropertyDef.TYPE_OPTION, false, false);
		// pass-through is the only option offered for disabled.
		disabled.setOptions(new String[] { "pass-through" });
		propDefs.add(disabled);
		propDefs.add(new PropertyDef(SimpleFunction.SUPPRESS_VALIDATION, PropertyDef.TYPE_BOOLEAN, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.SUPPRESS_OUTPUT, PropertyDef.TYPE_BOOLEAN, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.CLEAR_CACHE_ON_EXIT, PropertyDef.TYPE_BOOLEAN, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.CACHING_ON, PropertyDef.TYPE_BOOLEAN, false, false));
		propDefs.add(new PropertyDef(SimpleFunction.FORCE_EVALUATION, PropertyDef.TYPE_BOOLEAN, false, false));
	}

	/**
	 * Adds a property template and returns it.
	 */
	protected PropertyDef addProp(String propName, int type, boolean promptable, boolean required)
	{
		PropertyDef pd = new PropertyDef(propName, type, promptable, required);
		propDefs.add(pd);
		return pd;
	}

	/**
	 * Adds a property template with a default value and returns it.
	 */
	protected PropertyDef addProp(String propName, int type, boolean promptable, boolean required, Object defaultValue)
	{
		// Delegates to the four-argument form, so the template is already in propDefs when its
		// default is set.
		PropertyDef pd = addProp(propName, type, promptable, required);
		pd.setPropertyValue(defaultValue);
		return pd;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Collection<PropertyDef> getProperties()
	{
		// A read-only view over the live list, not a copy, so templates added later still show
		// through it.
		return Collections.unmodifiableList(propDefs);
	}

	@Override
	public Collection<FunctionTransformation> getTransformations()
	{
		return Collections.unmodifiableList(transformations);
	}

	@Override
	public String getDeprecationMessage()
	{
		return null;
	}

	/**
	 * Warns when no transformation accepts any combination of the inputs' result types.
	 */
	@Override
	public Collection<ValidationMessage> validateInputs(Function f)
	{
		List<ValidationMessage> ret = new ArrayList<ValidationMessage>();
		// A definition that takes any inputs, or declares no signatures, never produces a warning.
		if (anyInputs || transformations.isEmpty())
		{
			return ret;
		}
		List<List<Class<? extends Data>>> combinations = FunctionUtils.getInputTypeLists(f.getInputs());
		// Each combination is tried against every transformation; the first acceptance ends the
		// check with no messages.
		for (List<Class<? extends Data>> types : combinations)
		{
			for (FunctionTransformation ft : transformations)
			{
				if (ft.accepts(types.toArray(new Class[types.size()])))
				{
					return ret;
				}
			}
		}
		// Reached only when no combination matched. The warning names each input, comma-separated,
		// e.g. "x does not accept the inputs [a, b]".
		StringBuilder sb = new StringBuilder();
		for (Function input : f.getInputs())
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(input.getName());
		}
		// A warning rather than an error is returned, with the function attached to the message.
		ret.add(new ValidationMessage(EventMessage.Type.WARN, f.getName() + " does not accept the inputs ["
				+ sb + "]", f));
		return ret;
	}

	@Override
	public abstract Function createInstance(List<Function> inputs, Map<String, PropertyDef> props);
}
