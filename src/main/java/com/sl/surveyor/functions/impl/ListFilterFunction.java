/*
 * Filters an input array by running a script condition against each item in the application's
 * JavaScript engine. evaluateEx evaluates the first input and passes it to filterDataCondition.
 * When nothing survives, it logs a warning with a sanitised form of the condition. Whenever a
 * condition is set, filterDataCondition removes items from a copy, so the input array is never
 * changed.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

/**
 * The ListFilterFunction keeps the items of the input array for which
 * the script given by the condition property evaluates to true.
 */
public class ListFilterFunction
    extends SimpleFunction
{
    private static final Logger logger = Logger.getLogger(ListFilterFunction.class);

    public static final String CONDITION = "condition";

    public ListFilterFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef) {
        super(inputs, props, functionDef);
    }

    @Override
    public Data evaluateEx(Map context) throws EvaluationException {

        // Filter the input array with the condition property.
        Array inputArray = (Array)inputs.get(0).evaluate(context, getViewLogger());        
        Data result = filterDataCondition(inputArray, context);
        if (!result.hasData()) {
            String filterCondition = getPropString(CONDITION, context);
            logger.warn("No data to return from filter condition " +
                        SafeLogUtils.describeText(filterCondition == null? 
                                                  null :
                                                  StringUtils.replaceConditionChars(filterCondition)));
        }
        return result;
    }

    Array filterDataCondition(Array dataArray, Map context)
    throws EvaluationException {

        String condition = getPropString(CONDITION, context);
        if (condition == null) {
            // Without a condition the same array instance is returned unfiltered, not a copy.
            return dataArray;
        }
        condition = StringUtils.replaceConditionChars(condition);
        // The copy keeps the input's type and attributes, so the removals below leave the caller's
        // array untouched.
        Array temp = dataArray.newInstance();
        temp.setAttributes(dataArray);
        for (Data data: dataArray.getItems()) {
            temp.addItem(data);
        }
        dataArray = temp;
        ScriptEngine engine = App.getJSEngine();
        Bindings bindings = engine.createBindings();
        // Iterating over a separate list lets items be removed from dataArray inside the loop.
        for (Data dataItem: new ArrayList<Data>(dataArray.getItems())) {
            try {
                // One Bindings object is reused; each item replaces the previous value of data
                // before the script runs.
                bindings.put("data", dataItem);

                try {
                    // A null result keeps the item with a warning, while a script error or a
                    // non-Boolean result (ClassCastException) drops it. Only failures outside the
                    // script call, such as in put or removeItem, abort the whole filter.
                    Boolean result = (Boolean)engine.eval(condition, bindings);
                    if (result == null) {
                        logger.warn("array-filter.condition result is not defined.");
                    } else if (!result) {
                        dataArray.removeItem(dataItem);
                    }
                } catch (Exception checkExc) {
                    logger.warn("Exception processing array-filter condition " +
                                SafeLogUtils.describeText(condition) + " (" +
                                checkExc.getClass().getSimpleName() + ")");
                    dataArray.removeItem(dataItem);
                }
            } catch (Exception e) {
                throw new EvaluationException(this, "Invalid condition specified.", e);
            }
        }
        return dataArray;
    }

    @Override
    public String getName() {
        return "list-filter";
    }

    @Override
    public String toString() {
        return "list-filter()";
    }
}
