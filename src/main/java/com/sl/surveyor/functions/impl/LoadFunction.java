/*
 * Looks up a Data value in a cache held in the evaluation context under "__cache", using the key
 * property after filling it as a template from the context's "group" and "object" entries. When
 * the remove property is true, the entry is taken out of the cache and returned. Otherwise a copy
 * of the cached value is returned and the cache is left unchanged. With no cache in the context, a
 * warning is logged and null is returned.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LoadFunction extends SimpleDataFunction
{
    private final static Logger logger = Logger.getLogger(LoadFunction.class);
    public final static String KEY = "key";
    public static final String REMOVE = "remove";


    public LoadFunction(
            List<Function> inputs,
            Map<String, PropertyDef> props,
            FunctionDef functionDef)
    {
        // The inputs argument is ignored and an empty list is passed up, so this function never
        // has child functions.
        super(new ArrayList<Function>(), props, functionDef);
    }

    public Data evaluateEx(final Map evalContext)
        throws EvaluationException
    {
        Data ret = null;
        Cache cache = (Cache) evalContext.get("__cache");
        String key = (String) getPropertyValue(KEY);
        //interpret the key as a template filled from the group and object in the context
        Object prop;
        Properties p = new Properties();
        if ((prop = evalContext.get("group")) != null)
            p.put("group", prop.toString());
        if ((prop = (AnObject) evalContext.get("object")) != null)
        {
            p.put("object", prop.toString());
            // The object is also added under its type's name, so a template can refer to it either
            // as "object" or by that name.
            p.put(((AnObject) prop).getType().getName(), prop.toString());

        }
        // The template is applied only when the context supplied a group or an object; otherwise
        // the key property is used verbatim.
        if (p.size() > 0)
        {
            key = StringUtils.applyTemplate(key, "data_name_template", p);
        }
        if (cache == null)
        {
            logger.warn("cache==null for <load key='" + key + "'>\n          evalContext : " + SafeLogUtils.describeKeys(evalContext, "__variables"));
        }
        else
        {
            if (getPropBoolean(REMOVE, evalContext))
            {
                //Remove from the cache.
                ret = cache.remove(key);
            }
            else
            {
                ret = cache.get(key);
                // Callers get a copy so that changing the returned data does not change what later
                // loads of the same key see.
                if (ret != null)
                    ret = ret.copy(); //return a copy of the cached data.
            }
        }

        return ret;
    }

    public Collection<? extends Class<? extends Data>> getResultType()
    {
        return Arrays.asList(Data.class);
    }

    @Override
    public String getName()
    {
        return "load";
    }
}
