/*
 * Evaluates an else-if branch. A script expression is run with the engine from getScriptEngine and
 * the bindings already stored in the evaluation context. When the result is true, the single input
 * function is evaluated and its result returned; when false, a Text "empty" is returned. The
 * on-error property controls what happens when evaluation throws.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.util.Utils;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

public class ElseIfFunction extends IfFunctionBase {

	private static final Logger logger = Logger.getLogger(ElseIfFunction.class);

	private static final String ONE_INPUT_FUNCTION_MSG = "This function must contain one and only one input function.";

	public ElseIfFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef) {
		super(inputs, props, functionDef);
		// The first input becomes the then function. With no inputs, none is set, and
		// validateInputs warns unless there is exactly one.
		if (Utils.isNotEmpty(inputs)) {
			setThenFunc(inputs.get(0));
		}
	}

	@Override
	protected Map<String,Object> getEngineAndBindings(Map<String, Object> evalContext) throws EvaluationException 	{
		Map<String,Object> result = new HashMap<>();
		result.put("script_engine",getScriptEngine(evalContext));
		// The bindings are not created here; the expression sees whatever the context holds under
		// "engine_bindings".
		result.put("engine_bindings",(Bindings)evalContext.get("engine_bindings"));
		return result;
	}

	@Override
	protected Data evalExpressionAndInputs(Map<String, Object> evalContext, String expression) throws EvaluationException
	{
		boolean executeThenBlock = true;

		ScriptEngine engine = null;
		Bindings bindings = null;
		try {

			Map<String,Object> engineAndBindings = getEngineAndBindings(evalContext);

			engine = (ScriptEngine) engineAndBindings.get("script_engine");
			bindings = (Bindings) engineAndBindings.get("engine_bindings");

			// A non-Boolean result throws ClassCastException. That exception, and the null-result
			// EvaluationException below, land in the catch block, so on-error applies to them too.
			Boolean result = ( Boolean) engine.eval(expression, bindings);

			if (result == null) {
				throw new EvaluationException(this, "The expression '" + expression
						+ "' does not evaluate to true or false");
			} else {
				executeThenBlock = result;
			}
		}
		catch (Exception e) {
			LicenseCapabilityException.rethrowIfPresent(e);
			String onError = (String) getPropertyValue("on-error");
			// log only the message, not the stack trace
			logger.warn(e.getMessage());
			logger.info("onError=" + onError);
			// "else" takes the empty branch and "fail" throws. Any other value, including null,
			// leaves executeThenBlock true, so the then function still runs after an error.
			if ("else".equals(onError)) {
				executeThenBlock = false;
			} else if ("fail".equals(onError)) {
				throw new EvaluationException(this, "ElseIf condition failed: " + e.getMessage());
			}
		}

		if (executeThenBlock) {
			return getThenFunc().evaluate(evalContext,getViewLogger());
		} else {
			// A non-null Text "empty" is returned instead of null when the branch is skipped.
			return new Text("empty");
		}
	}

	@Override
	public String getName() {
		return "else-if";
	}

    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        if (inputs.size() != 1) {
            getOrCreateMessages(results).add(new ValidationMessage(
                                                                  EventMessage.Type.WARN,
                                                                  ONE_INPUT_FUNCTION_MSG,
                                                                  this));
        }
    }
}
