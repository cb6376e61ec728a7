/*
 * Reads one named property from the object in the evaluation context and wraps it in PropertyData
 * named after that object. evaluateEx needs an AnObject under the "object" key, so it only works
 * where the context carries one. The optional value property filters the result through matches,
 * which turns the glob list into a case-insensitive regex.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * An input of a data function naming an object property (name) whose values are reported and,
 * when a value (a comma-separated list of glob patterns) is given, that the objects must match.
 * Evaluated, it gives the property of the object in the context (the current loop object) as
 * PropertyData, without data when the object lacks the property or does not match.
 */
public class PropertyFunction extends SimpleFunction
{
	public static final String NAME = "name";
	public static final String VALUE = "value";

	public PropertyFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		String propName = getPropString(NAME, evalContext);
		// A missing name or missing object throws instead of returning empty PropertyData, which
		// stops evaluation.
		if (propName == null)
		{
			throw new EvaluationException(this, "No property name given.");
		}
		Object o = evalContext.get("object");
		if (!(o instanceof AnObject))
		{
			throw new EvaluationException(this, "There is no object in the context to read '" + propName + "' from.");
		}
		AnObject obj = (AnObject) o;
		PropertyData ret = new PropertyData(obj.getName());
		ret.setObject(obj);
		Object value = obj.getProperty(propName);
		// Values are stringified and trimmed, so " 8 " is stored and matched as "8". A null
		// property leaves the result without data.
		String text = value == null ? null : value.toString().trim();
		String wanted = getPropString(VALUE, evalContext);
		// Without a value pattern, any non-null property is kept. With one, the text must match
		// it, or the PropertyData is returned without the entry.
		if (text != null && (wanted == null || matches(text, wanted)))
		{
			ret.getProps().put(propName, text);
		}
		return ret;
	}

	private static boolean matches(String text, String globs)
	{
		// matches() requires the whole text to fit the pattern, not just a substring.
		// CASE_INSENSITIVE lets "LINUX" meet a lowercase pattern. The pattern is compiled again on
		// every call.
		return Pattern.compile(SelectorFunction.globsToRegex(globs), Pattern.CASE_INSENSITIVE).matcher(text).matches();
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		return Arrays.asList(PropertyData.class);
	}

	@Override
	public String getName()
	{
		return "property";
	}
}
