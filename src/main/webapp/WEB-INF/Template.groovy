// New script library entries start from this text. A script extends ScriptingFunctionAdapter and writes evaluate.
class Script extends ScriptingFunctionAdapter {
	Data evaluate(Map evalContext, com.sl.surveyor.functions.ViewLogger vl) throws EvaluationException {
		null
	}
}
