/*
 * A selector is built either from a view (first constructor) or in code from a type name, a kind
 * and a value (second constructor), which presets the properties taken from DEFINITION. select is
 * its real operation: the parent passes candidate objects and the context, and getType picks name
 * matching or filtering. Match patterns become one case-insensitive regular expression through
 * globsToRegex, while filters go to DataUtils.filterSystems with the JavaScript engine of App.
 * evaluateEx always throws, since the outcome is the chosen list rather than Data.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Chooses objects of one type (the name property) for its parent function (get-object-data, in):
 * either those whose names match a comma-separated list of glob patterns (match), or those a
 * JavaScript condition over the objects' properties accepts (filter). A selector has no result of
 * its own.
 */
public class SelectorFunction extends SimpleFunction
{
	/** Which of the two ways a selector chooses objects. */
	public enum SelectorType
	{
		MATCH, FILTER
	}

	public static final String NAME = "name";
	public static final String MATCH = "match";
	public static final String FILTER = "filter";
	private static final String ITERATOR = "$iterator";
	/**
	 * Static, so it exists before any constructor runs. It is the source of the property templates
	 * used by the convenience constructor.
	 */
	private static final FunctionDef DEFINITION = new SelectorFunctionDef();

	public SelectorFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	/**
	 * A selector for the objects of the named type that the value matches (MATCH) or accepts
	 * (FILTER).
	 */
	public SelectorFunction(String typeName, SelectorType type, String value)
	{
		this(new ArrayList<Function>(), templateProps(), DEFINITION);
		props.get(NAME).setPreset(typeName);
		// FILTER presets the filter property; MATCH, and also a null type, preset match.
		props.get(type == SelectorType.FILTER ? FILTER : MATCH).setPreset(value);
	}

	private static Map<String, PropertyDef> templateProps()
	{
		Map<String, PropertyDef> ret = new TreeMap<String, PropertyDef>();
		for (PropertyDef template : DEFINITION.getProperties())
		{
			ret.put(template.getName(), template.copy());
		}
		return ret;
	}

	/**
	 * MATCH when a match is set, else FILTER when a filter is set, else null.
	 */
	public SelectorType getType()
	{
		// Match wins when both are set, so a selector with both never filters.
		if (isSet(MATCH))
		{
			return SelectorType.MATCH;
		}
		if (isSet(FILTER))
		{
			return SelectorType.FILTER;
		}
		return null;
	}

	private boolean isSet(String propName)
	{
		PropertyDef pd = props.get(propName);
		// A property missing from the map counts as unset.
		return pd != null && pd.getMode() != PropertyMode.UNSET;
	}

	/**
	 * The pattern or condition of the selector as set in the view; null if there is none.
	 */
	public String getValue()
	{
		SelectorType t = getType();
		if (t == null)
		{
			return null;
		}
		return (String) getPropertyValue(t == SelectorType.MATCH ? MATCH : FILTER);
	}

	/**
	 * The candidates this selector chooses, in their order. A match of "$iterator" keeps the object
	 * of the selector's type that the enclosing loop has put in the context.
	 */
	public Collection<AnObject> select(Collection<AnObject> candidates, Map evalContext) throws EvaluationException
	{
		SelectorType t = getType();
		if (t == null)
		{
			// With neither property set, every candidate is kept, in a new list.
			return new ArrayList<AnObject>(candidates);
		}
		String typeName = (String) getPropertyValue(NAME);
		if (t == SelectorType.MATCH)
		{
			if (ITERATOR.equals(getValue()))
			{
				// The current object is looked up in the context under the type name itself;
				// anything that is not an AnObject there is an error.
				Object current = evalContext.get(typeName);
				if (!(current instanceof AnObject))
				{
					throw new EvaluationException(this, "There is no current " + typeName + " for " + ITERATOR);
				}
				// Quoting makes the current name match literally, though still case-insensitively,
				// so a name like a.b does not also choose aXb.
				return selectByName(candidates, Pattern.quote(((AnObject) current).getName()));
			}
			String match = getPropString(MATCH, evalContext);
			// If getPropString gives null, all candidates are kept.
			return match == null ? new ArrayList<AnObject>(candidates) : selectByName(candidates, globsToRegex(match));
		}
		String condition = getPropString(FILTER, evalContext);
		try
		{
			// The condition, the candidates' property keys and the JavaScript engine go to
			// DataUtils.filterSystems. Any exception it throws is wrapped below together with the
			// type name.
			return DataUtils.filterSystems(candidates, condition, DataUtils.getPropKeys(candidates), App.getJSEngine());
		}
		catch (Exception e)
		{
			throw new EvaluationException(this, "Cannot filter " + typeName + " objects: " + e.getMessage(), e);
		}
	}

	private static Collection<AnObject> selectByName(Collection<AnObject> candidates, String regex)
	{
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		List<AnObject> ret = new ArrayList<AnObject>();
		for (AnObject o : candidates)
		{
			// Names must match in full; objects without a name are never chosen.
			if (o.getName() != null && p.matcher(o.getName()).matches())
			{
				ret.add(o);
			}
		}
		return ret;
	}

	/**
	 * "web*, db?" becomes a regular expression that matches either glob: * is any text, ? any one
	 * character, everything else literal.
	 */
	static String globsToRegex(String globs)
	{
		StringBuilder sb = new StringBuilder();
		// Trace of "web*, db?": "web*" gives \Qweb\E.* and "db?" gives |\Qdb\E., so the result is
		// \Qweb\E.*|\Qdb\E. Blank pieces, as in "a,,b", are skipped. A value made only of commas
		// and blanks gives an empty regex, which matches only empty names.
		for (String glob : globs.split(","))
		{
			glob = glob.trim();
			if (glob.isEmpty())
			{
				continue;
			}
			// The bar goes in only between non-empty globs, so no alternative is empty.
			if (sb.length() > 0)
			{
				sb.append('|');
			}
			StringBuilder literal = new StringBuilder();
			for (char c : glob.toCharArray())
			{
				if (c == '*' || c == '?')
				{
					// Pending literal text is quoted before each wildcard, so only runs of
					// ordinary characters are quoted and the wildcards stay active.
					if (literal.length() > 0)
					{
						sb.append(Pattern.quote(literal.toString()));
						literal.setLength(0);
					}
					sb.append(c == '*' ? ".*" : ".");
				}
				else
				{
					literal.append(c);
				}
			}
			if (literal.length() > 0)
			{
				sb.append(Pattern.quote(literal.toString()));
			}
		}
		return sb.toString();
	}

	/**
	 * A selector is part of the configuration of its parent and is never evaluated on its own.
	 */
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		throw new EvaluationException(this, "A selector only chooses the objects of the function it belongs to; it has no result.");
	}

	@Override
	public String getName()
	{
		return "selector";
	}
}
