/*
 * An "if" view function whose inputs are sorted by class into expression inputs, one 'then'
 * function, any number of 'else-if' functions and an optional 'else'. evalExpressionAndInputs
 * builds a script engine and bindings from the current object, the evaluation context and the
 * evaluated expression inputs, runs the condition script to a Boolean, then evaluates either the
 * 'then' function or the 'else-if' chain followed by 'else'. validateInputs enforces the input
 * order: expressions, then 'then', then 'else-if', then 'else' last. The sort is redone from
 * inputs on every call to getInnerFunctions, so no partition is cached between calls.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.GroupQueryUtils;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

public class IfFunction extends IfFunctionBase {
    private static final Logger logger = Logger.getLogger(IfFunction.class);
    private static final MessageFormat EXPR_DATA_AFTER_THEN_MSG = new MessageFormat(
            "The expression input ''{0}'' must appear before the ''then'' function"
            );

    private static final String ELSEIF_AFTER_ELSE_MSG = "'else-if' must come before 'else'";
    private static final String ELSEIF_BEFORE_THEN_MSG = "'else-if' must come after 'then'";
    private static final String ELSE_NOT_LAST_MSG = "The 'else' function must be the last child of this function";
    private static final String ONE_THEN_FUNCTION_MSG = "This function must always contain a 'then' function.";
    
    /**
     * Matched by exact class through getClass(), so a subclass of any of these is not flagged.
     */
    private static final Set<Class<?>> PROBLEM_INPUTS = new HashSet<Class<?>>(
            Arrays.asList(IfFunction.class, LoopFunction.class,
            ForEachFunction.class, ChartFunction.class, 
            ReportWriterFunction.class, TemplateFunction.class, 
            AnnotateFunction.class, TableFormatFunction.class));
    
    /**
     * Partition of the inputs rebuilt on each call to getInnerFunctions; thenFunc and elseFunc
     * stay null when no such input exists.
     */
    static class InnerFunctions {
        List<Function> exprFunctions = new ArrayList<Function>();
        Function thenFunc;
        List<ElseIfFunction> elseIfFunctions = new ArrayList<ElseIfFunction>();
        Function elseFunc;
    }

    public IfFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef) {
        // The 'then' function is registered as a side effect of getInnerFunctions, and the
        // returned partition is discarded.
        super(inputs, props, functionDef);
        
        // Sorts the inputs and registers the 'then' function
        getInnerFunctions();
    }
    
    /**
     * Each input goes to the first matching check in the order else, then, else-if, expression.
     * With duplicate 'else' or 'then' inputs the later one overwrites the earlier, and setThenFunc
     * runs for each 'then', so the last one stays registered.
     */
    private InnerFunctions getInnerFunctions() {
        InnerFunctions ret = new InnerFunctions();
        for (Function f : inputs) {
            if (f instanceof ElseFunction) {
                ret.elseFunc = f;
            }
            else if (f instanceof ThenFunction) {
                ret.thenFunc = f;
                setThenFunc(f);
            }
            else if (f instanceof ElseIfFunction) {
                ret.elseIfFunctions.add((ElseIfFunction) f);
            }
            else {
                ret.exprFunctions.add(f);
            }
        }
        return ret;
    }
    
    List<ElseIfFunction> getElseIfFunctions() {
        return getInnerFunctions().elseIfFunctions;
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        // Union of the base result types with those of every 'else-if' and the 'else', since
        // either branch can supply the returned data.
        Collection<Class<? extends Data>> resultTypeSet = new HashSet<Class<? extends Data>>(super.getResultType());
        InnerFunctions innerFunctions = getInnerFunctions();
        for (Function f : innerFunctions.elseIfFunctions) {
            resultTypeSet.addAll(f.getResultType());
        }
        if (innerFunctions.elseFunc != null) {
            resultTypeSet.addAll(innerFunctions.elseFunc.getResultType());
        }
        return resultTypeSet;
    }   
    
    @Override
    protected Map<String, Object> getEngineAndBindings(Map<String, Object> evalContext) throws EvaluationException {
        // The flag is put into the context before getScriptEngine is called, and it stays in the
        // context afterwards.
        boolean useGroovyEngine = "groovy".equals(getPropString("engine-type", evalContext));
        evalContext.put("IS_GROOVY_ENGINE", useGroovyEngine);
        ScriptEngine engine = getScriptEngine(evalContext);
    
        Bindings bindings = engine.createBindings();

        bindings.put("logger", ViewLogger.get());

        int emptyKeyCount = 0;  // DEBUG ONLY
        // We bind the current object, its properties.
        AnObject object = (AnObject) evalContext.get("object");
        // The "$iterator" placeholder object is not bound. A real object is reachable in the
        // script as "object", under its type name, and through its name, platform and properties.
        if (object != null && !object.getName().equals("$iterator")) {
            bindings.put("object", object);
            bindings.put(object.getType().getName(), object);
            bindings.put("name", object.getName());
            bindings.put("platform", object.getPlatform().getName());
            // String property values are trimmed. Empty keys are skipped and counted for the debug
            // summary.
            for (Map.Entry<String, Object> entry : object.getProperties().entrySet()) {
                Object value = entry.getValue();
                String name = entry.getKey();
                if (value instanceof String) {
                    value = ((String)value).trim();
                }
                if (!name.equals("")) {
                    bindings.put(name, value);
                }
                else {
                    emptyKeyCount++;
                    logger.debug("Error - Empty name in system properties; value omitted.");
                }
            }
        }
        
        // Bind some utility classes.
        bindings.put("groupapi", new GroupQueryUtils());
        
        // Binding the context... String arrays are converted to a String containing a
        // comma separated list.
        for (Map.Entry<String, Object> entry : evalContext.entrySet()) {
            Object value = entry.getValue();
            // A String[] such as {" a", "b "} becomes the single string "a, b".
            if (value instanceof String[]) {
                String[] entryArray = (String[]) value;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < entryArray.length; i++) {
                    sb.append(entryArray[i].trim());
                    if (i < entryArray.length - 1) {
                        sb.append(", ");
                    }
                }
                value = sb.toString();
            }
            else if (value instanceof IntervalDefinition) {
                // An interval definition is resolved into a concrete interval against the
                // context's baseDate before binding.
                value = ((IntervalDefinition) value).buildInterval(
                        (Date)evalContext.get("baseDate"));
            }
            
            // Null context values are never bound, so the script sees no name for them.
            if (value == null) {
                logger.debug(entry.getKey()+" is null.");
                continue;
            }
            

            // Context entries are bound after the object's properties, so a context key with the
            // same name replaces that property's binding. '@' is replaced first, and the name is
            // bound a second time with '-' and spaces also replaced. For example, "max-days" is
            // bound as both "max-days" and "max_days".
            String name = entry.getKey().replaceAll("@", "_");
            if (!name.equals("")) {
                bindings.put(name, value);
                name = name.replaceAll("[@\\- ]", "_");
                bindings.put(name, value);
            }
            else {
                emptyKeyCount++;
                logger.debug("Error - Empty name in evaluation Context entry set; value omitted.");
            } 
        }

        // Evaluate expressions and bind them to the script context as 'a', 'b', 'c', ...
        int charCode = 97;
        // Expression inputs are evaluated in input order and bound to letters starting at 'a'
        // (97). An input that fails with no data is bound as an empty Series named "empty". A null
        // result binds nothing but still uses up its letter. For example, if the second input
        // returns null, the third is still bound as 'c'.
        InnerFunctions innerFunctions = getInnerFunctions();
        for (Function exprInput : innerFunctions.exprFunctions) {
            Data exprData;
            try {
                exprData = exprInput.evaluate(evalContext, getViewLogger());
            } catch (NoMatchingDataException e) {
                exprData = new Series("empty");
            } catch (NoDataException e) {
                exprData = new Series("empty");
            }
            if (exprData != null) {
                bindings.put(Character.toString((char) charCode), exprData);
            }
            charCode++;
        }

        // The same bindings are also stored in the context, where the branch functions evaluated
        // later receive them.
        evalContext.put("engine_bindings", bindings);

        if (emptyKeyCount > 0) {
            logger.debug("Error - There were "+ emptyKeyCount +" empty name values");
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("script_engine", engine);
        result.put("engine_bindings", bindings);
        return result;
    }

    @Override
    protected Data evalExpressionAndInputs(Map<String, Object> evalContext, String expression) throws EvaluationException {
        // This stays true when the script returns null, so a condition that yields no value runs
        // the 'then' branch.
        boolean executeThenBlock = true;  // used when the condition returns no value
        String expressionDescription = SafeLogUtils.describeText(expression);
        logger.debug("Evaluating condition "+ expressionDescription);
        
        ScriptEngine engine = null;
        try {
            // We will get the engine and bindings, binding also all the values in evalContext.
            Map<String, Object> engineAndBindings = getEngineAndBindings(evalContext);
            engine = (ScriptEngine)engineAndBindings.get("script_engine");
            Bindings bindings = (Bindings)engineAndBindings.get("engine_bindings");
            // A non-Boolean script result fails the cast here and is handled by the catch below,
            // like any other script error.
            Boolean result = (Boolean) engine.eval(expression, bindings);
            if (result == null) {
                logger.warn("No boolean return value for condition "+ expressionDescription);
            }
            else {
                executeThenBlock = result.booleanValue();
            }
        }
        catch (Exception ee) {
            // License failures and interrupted evaluations are rethrown unchanged so that the
            // on-error property cannot turn a cancellation into a branch choice.
            LicenseCapabilityException.rethrowIfPresent(ee);
            if (ee instanceof EvaluationException && ee.getCause() instanceof InterruptedException) {
                throw (EvaluationException) ee;
            }
            // "then" or "else" picks that branch after a failure. Any other value, including an
            // unset one, raises an EvaluationException that wraps the original error.
            String onError = (String) getPropertyValue("on-error");
            logger.warn("Condition evaluation failed for "+ expressionDescription +" ("+ ee.getClass().getSimpleName() +")");
            logger.trace("onError="+onError);
            // if onError = 'then', always execute statements within <then>-tags for further processing
            if ("then".equals(onError)) {
                executeThenBlock = true;
            }
            // if onError = 'else', always execute statements within <else>-tags for further processing
            else if ("else".equals(onError)) {
                executeThenBlock = false;
            }
            else {
                throw new EvaluationException(this, "IF condition failed.", ee);
            }
        } // end try, catch

        logger.debug("Executing '" + (executeThenBlock ? "then" : "else") + "' branch");
        // evaluate the correct list of functions
        Data ret = null;
        InnerFunctions innerFunctions = getInnerFunctions();
        // 'else-if' functions are evaluated one after another until one returns data. The 'else'
        // runs only if none did. With no 'else', null is returned.
        if (!executeThenBlock) {
            // 'else-if' functions are tried in order; the first one with data wins, otherwise
            // the 'else' function, if any, is evaluated.
            for (Function func : innerFunctions.elseIfFunctions) {
                Data elseIfRet = func.evaluate(evalContext, getViewLogger());
                if (elseIfRet.hasData()) {
                    ret = elseIfRet;
                    break;
                }
            }
            if (ret == null && innerFunctions.elseFunc != null) {
                ret = innerFunctions.elseFunc.evaluate(evalContext, getViewLogger());
            }
        }
        else { // execute 'then' block
            ret = getThenFunc().evaluate(evalContext, getViewLogger());
        }
        // Only the "script_engine" key is removed here. The "engine_bindings" and
        // "IS_GROOVY_ENGINE" entries added earlier remain in the context.
        evalContext.remove("script_engine"); // No longer required
        return ret;
    }

    @Override
    public String getName() {
        return "if";
    }

    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        // Only input structure is checked here; super.validateInputs is not called.
        InnerFunctions inner = getInnerFunctions();
        // Children expression functions will be checked during normal validation, but we will
        // also add a check for the use of problem inputs
        for (Function exprFunc : inner.exprFunctions) {
            if (PROBLEM_INPUTS.contains(exprFunc.getClass())) {
                getOrCreateMessages(results, exprFunc).add(
                            new ValidationMessage(EventMessage.Type.WARN, 
                                    "Unlikely input for 'if' function.", 
                                    exprFunc));
            }
        }
        
        // Validate the 'then' function
        if (getThenFunc() == null) {
            getOrCreateMessages(results).add(
                        new ValidationMessage(EventMessage.Type.ERROR, 
                                ONE_THEN_FUNCTION_MSG, 
                                this));
        }
        
        // Everything else...
        int thenPos = inputs.indexOf(inner.thenFunc);
        int elsePos = inputs.indexOf(inner.elseFunc);
        // The 'else' position is checked only when a 'then' exists. indexOf gives -1 for an absent
        // function.
        if (thenPos != -1 && elsePos != -1 && elsePos != inputs.size() - 1) {
            getOrCreateMessages(results).add(
                        new ValidationMessage(EventMessage.Type.ERROR, ELSE_NOT_LAST_MSG, this));
        }
        for (Function elseIfFunc : inner.elseIfFunctions) {
            int elseIfPos = inputs.indexOf(elseIfFunc);
            // When there is no 'then', thenPos is -1, so this check can never fire.
            if (elseIfPos < thenPos) {
                getOrCreateMessages(results).add(
                            new ValidationMessage(EventMessage.Type.ERROR, ELSEIF_BEFORE_THEN_MSG, this));
            }
            else if (elsePos != -1 && elseIfPos > elsePos) {
                getOrCreateMessages(results).add(
                            new ValidationMessage(EventMessage.Type.ERROR, 
                                    ELSEIF_AFTER_ELSE_MSG, this));
            }
        }
        if (thenPos != -1) {
            // Every input after the 'then' must be an 'else-if' or 'else'. For inputs [expr1,
            // then, expr2], expr2 is reported by name.
            for (int i = thenPos + 1; i < inputs.size(); i++) {
                Function f = inputs.get(i);
                if (!(f instanceof ElseIfFunction) && !(f instanceof ElseFunction)) {
                    getOrCreateMessages(results).add(
                            new ValidationMessage(EventMessage.Type.ERROR,
                                    EXPR_DATA_AFTER_THEN_MSG.format(new Object[]{ f.getName() }), 
                                    this));
                }
            }
        }
    }
    
    @Override
    public List<Pair<String, Integer>> getFunctionsAllowedToAdd() {
        // The 'else' is offered only when none exists. 'else-if' is paired with -1 when there is
        // no 'else', and otherwise with the index of the 'else'.
        List<Pair<String, Integer>> ret = new ArrayList<Pair<String, Integer>>();
        InnerFunctions inner = getInnerFunctions();
        int elsePos = inputs.indexOf(inner.elseFunc);
        
        if (inner.elseFunc == null) {
            ret.add(new Pair<String, Integer>("else", -1));  // only one 'else' function may occur
        }
        if (elsePos == -1) {
            ret.add(new Pair<String, Integer>("else-if", -1)); // valid for any *remaining* amount of 'else-if' functions
        }
        else {
            ret.add(new Pair<String, Integer>("else-if", elsePos)); // 'else-if' functions must be *before* 'else' function
        }
        return ret;
    }
}
