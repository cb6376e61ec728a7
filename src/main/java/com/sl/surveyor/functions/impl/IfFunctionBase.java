package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

/**
 * Base of the conditional functions (if, else-if): evaluates the condition property in a
 * JavaScript or Groovy engine and then the chosen branch.
 */
public abstract class IfFunctionBase extends SimpleFunction
{
	/** The condition, a boolean script expression. AND, OR, LT, GT, LE, GE and EQ may stand for the operators. */
	public static final String CONDITION = "condition";
	/** "javascript" or "groovy". */
	public static final String ENGINE_TYPE = "engine-type";
	/** What a failing condition does: "then", "else" or "fail". */
	public static final String ON_ERROR = "on-error";

	private Function thenFunc;

	public IfFunctionBase(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	/**
	 * The engine and its bindings for the condition, under the keys "script_engine" and
	 * "engine_bindings".
	 */
	protected abstract Map<String, Object> getEngineAndBindings(Map<String, Object> ctx) throws EvaluationException;

	/**
	 * Evaluates the expression and then the branch it selects.
	 */
	protected abstract Data evalExpressionAndInputs(Map<String, Object> ctx, String expression) throws EvaluationException;

	/**
	 * The Groovy engine if the context says so (IS_GROOVY_ENGINE), otherwise the JavaScript
	 * engine.
	 */
	protected ScriptEngine getScriptEngine(Map<String, Object> ctx) throws EvaluationException
	{
		ScriptEngine engine = Boolean.TRUE.equals(ctx.get("IS_GROOVY_ENGINE")) ? App.getGroovyEngine() : App.getJSEngine();
		if (engine == null)
		{
			throw new EvaluationException(this, "No script engine is available for the condition of " + getName());
		}
		return engine;
	}

	protected Function getThenFunc()
	{
		return thenFunc;
	}

	protected void setThenFunc(Function f)
	{
		thenFunc = f;
	}

	/**
	 * Evaluates the condition (with the word operators replaced) and the selected branch.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Data evaluateEx(Map ctx) throws EvaluationException
	{
		String expression = getPropString(CONDITION, ctx);
		if (expression == null || expression.trim().length() == 0)
		{
			throw new EvaluationException(this, "No condition has been defined for " + getName());
		}
		return evalExpressionAndInputs(ctx, StringUtils.replaceConditionChars(expression));
	}
}
