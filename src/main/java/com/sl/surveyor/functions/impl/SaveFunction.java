/*
 * Evaluates the single input, saves a copy of any non-null result in the map stored under
 * "__cache" in the evaluation context, and returns the result unchanged. The cache is created the
 * first time a save runs against a context and is then put into that context, so every later
 * function given the same map sees the same entries. The key comes from getKey, which fills group
 * and object values from the context into the key property.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stores a copy of the result of its input in the evaluation cache under a key, for load
 * functions evaluated later, and returns the result itself. The key is filled in exactly as by
 * LoadFunction, so that a save and a load with the same key meet in the same loop item.
 */
public class SaveFunction extends SimpleFunction
{
	private static final Logger logger = Logger.getLogger(SaveFunction.class);
	public static final String KEY = "key";

	public SaveFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		Data data = inputs.get(0).evaluate(evalContext, getViewLogger());
		String key = getKey(evalContext);
		Cache cache = (Cache) evalContext.get("__cache");
		if (cache == null)
		{
			// The first save of a run creates the cache; loops copy it back to their caller.
			cache = new Cache();
			evalContext.put("__cache", cache);
		}
		// A null result stores nothing, so any earlier value under the same key stays in the
		// cache.
		if (data != null)
		{
			// A copy, so that later changes to the result do not reach the saved value.
			cache.put(key, data.copy());
			logger.debug("Saved '" + key + "'");
		}
		return data;
	}

	/**
	 * The key property as a template over the group and the object in the context; the object is
	 * also available under its type name. Used as written when neither is in the context.
	 */
	private String getKey(Map evalContext)
	{
		String key = (String) getPropertyValue(KEY);
		Properties p = new Properties();
		Object prop;
		if ((prop = evalContext.get("group")) != null)
		{
			p.put("group", prop.toString());
		}
		if ((prop = evalContext.get("object")) != null)
		{
			p.put("object", prop.toString());
			// For an object web01 whose type is named host, both "object" and "host" map to
			// "web01". The context value must be an AnObject, or this cast fails.
			p.put(((AnObject) prop).getType().getName(), prop.toString());
		}
		// The template is applied only when at least one value was found; otherwise the raw
		// property text is the key.
		if (p.size() > 0)
		{
			key = StringUtils.applyTemplate(key, "data_name_template", p);
		}
		return key;
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		// The declared result type follows the input, because save hands that input's result
		// straight back.
		return inputs.isEmpty() ? super.getResultType() : inputs.get(0).getResultType();
	}

	@Override
	public String getName()
	{
		return "save";
	}
}
