/*
 * Evaluates a named variable and stores its value in the shared evaluation context, where later
 * functions can read it under that name. With an empty script the value is the first input's
 * result; otherwise the script runs either in a Jep Python interpreter (the default) or in the
 * Groovy ScriptEngine. Inputs are bound as a, b, c and so on, plus "inputs", "data", "_context",
 * the context entries and "logger". The names of all variables defined so far are collected in a
 * Set stored under VARIABLES_KEY in the same context. The returned Data is an empty Html
 * placeholder unless the return-result property asks for the script result. validateProperties
 * checks the name and value ahead of evaluation.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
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
import javax.script.ScriptException;

import jep.Interpreter;
import jep.SharedInterpreter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableFunction extends SimpleFunction
{
	 private static final Logger logger = LoggerFactory.getLogger(VariableFunction.class);

    public static final String FUNCTION_NAME = "variable";

    public static final String NAME = "name";

    public static final String VALUE = "value";

    public static final String RETURN_RESULT = "return-result";

    /**
     * Context key for the Set of variable names defined so far during one evaluation.
     */
    public static final String VARIABLES_KEY = "__variables";

    public VariableFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
    {
    	super(inputs, props, def);
    }
    
    @Override
    public String getName()
    {
        return FUNCTION_NAME;
    }

    @SuppressWarnings("unchecked")
	@Override
    public Data evaluateEx(Map evalContext) throws EvaluationException
    {
       ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
        Data ret = new Html(FUNCTION_NAME, null, null, "", "");
        // The Set is created by the first variable evaluated in a context, and every later one
        // adds to it.
        Set<String> vars = (Set<String>)evalContext.get(VARIABLES_KEY);
        if (vars == null)
        {
            vars = new HashSet<String>();
            evalContext.put(VARIABLES_KEY, vars);
        }

        Object varName = getPropertyValue(NAME);
        // The name is recorded before the script runs, so it stays listed even if evaluation later
        // fails.
        vars.add((String)varName);


        String script = (String)getPropertyValue(VALUE);
        // A value made only of whitespace counts as no script.
        boolean scriptIsEmpty = script == null || script.trim().length() == 0;
        
        try
        {
            Object newValue = null;
            Object scriptResult = null;
            
            // Only the first input is used here. Missing data becomes an empty Series named
            // "empty", so the variable is still defined.
            if(scriptIsEmpty && getInputs().size() > 0)
            {
            	try
            	{
            		newValue = getInputs().get(0).evaluate(evalContext, this.getViewLogger());
            		
            	}
            	catch (NoMatchingDataException e) 
            	{
            		newValue = new Series("empty");
            	}
            	catch (NoDataException e) {
            		newValue = new Series("empty");
            	}
            	
            }
            else if(scriptIsEmpty)
            {
            	newValue = "";
            }
            else
            {
	        	// Any engine-type other than "groovy", including none, selects Python.
	        	boolean useGroovyEngine = "groovy".equals(this.getPropString("engine-type", evalContext));
	        	
	        	if(useGroovyEngine == false)
	        	{
	        		Interpreter interp = null;
	        		
	        		try
	            	{
	            		try 
	            		{

            				App.setJepLibraryPath();
	            			
	            			interp = new SharedInterpreter();
				        	interp.set("_context", evalContext);
				        	Map<String, Object> mapContext = new HashMap<String, Object>();
				        	// The context entries are copied into a plain map first, then each one
				        	// becomes its own Python variable.
				        	FunctionUtils.putEvalContextIntoMap(evalContext, mapContext, true);
				        	for(Map.Entry<String, Object> entry : mapContext.entrySet())
				        	{
				        		interp.set(entry.getKey(), entry.getValue());
				        	}
				        	
				        	interp.set("logger", ViewLogger.get());
	            		}
	            		catch(Exception e)
	            		{
	            			// Any setup failure is wrapped as an EvaluationException carrying the
	            			// cause's text, so it is not caught by the ScriptException handler
	            			// below.
	            			throw new EvaluationException(this, e.toString());
	            		}
	            	 
	            		Data data;
	            		
	            		// 97 is the character code of 'a', so the first input is bound as a, the
	            		// second as b, and so on.
	            		int a = 97;
				        
	            		List<Data> inputData = new ArrayList<Data>();
	        			for(Function f : getInputs())
	        			{
	        				try
	        				{
	        					data = f.evaluate(evalContext, getViewLogger());
	        				}
	        				catch (NoMatchingDataException e) {
	        					data = new Series("empty");
	        				}
	        				catch (NoDataException e) {
	        					data = new Series("empty");
	        				}
	        				
	        				// Python accepts only Series or SeriesArray, because each input is
	        				// handed over as a TableData from toTable.
	        				if((data instanceof Series) == false && (data instanceof SeriesArray) == false)
	        				{
	        					throw new EvaluationException(this, "Unsupported (Python engine) input type: " + data.getClass().getSimpleName() );
	        				}
	        				
	        				
	        				TableData inputTable = data.toTable();
							try 
							{
								interp.set(Character.toString((char)a), inputTable);
							}
							catch(Exception e)
							{
								throw new EvaluationException(this, e.toString());
							}
							inputData.add(inputTable);
							
							++a;
	        			}
				        
	        			 
	        			//for python the input data is placed into a list of TableData entries,
	        			//and also into a,b,c etc. so they can be addressed directly
				        try
	        			{
				        	interp.set("inputs", inputData);
				        	// "data" is always set, to an empty TableData when there are no
				        	// inputs, so scripts can refer to it safely either way.
				        	interp.set("data", inputData.isEmpty() ? new TableData("empty") : inputData.get(0));
				        	
				        	//the script result is read from the python variable named by the 'name' property
				        	//and turned into 'Series' entries that can be used in view evaluation
				        	interp.exec(script);
				        	// The result is read from the Python variable named by the name
				        	// property, not from the script's own return value.
				        	List<List> returnLists = (List<List>)interp.getValue(varName.toString());
				        	
				        	SeriesArray seriesArray = new SeriesArray(FUNCTION_NAME);
				        	scriptResult = seriesArray;
				        	newValue = seriesArray;
				        	
				        	//we expect python to return a series of lists - the first is a list of series names, the second
				        	//is a list of the time values, the third is a list of the first series data, then the second series data, etc.
				        	int listCount = returnLists.size();
				        	
				        	logger.warn("List Count: " + listCount);
				        	
				        	if(listCount <= 0)
				        	{
				        		throw new Exception("No data returned from (Python engine) script");
				        	}
				        	
				        	List<String> nameList = returnLists.get(0);
				        	int nameListCount = nameList.size();
				        	logger.warn("Name List Count: " + nameListCount);
				        	// Example: [["a","b"], [1000,2000], [1.5,null], [2.0,3.0]] gives 4
				        	// lists, which equals 2 names + 2, so it is accepted.
				        	if(listCount != nameListCount + 2 )
				        	{
				        		throw new Exception("Invalid format returned from (Python engine) script");
				        	}
				        	
				        	List<Long> timeList = returnLists.get(1);
				        	int timeListCount = timeList.size();
				        	
				        	for(int listIndex = 2; listIndex < returnLists.size(); listIndex++)
				        	{
				        		String seriesName = nameList.get(listIndex  - 2);
				        		Series series = new Series(seriesName);
				        		List<Double> valueList = returnLists.get(listIndex);
				        		
				        		if(timeListCount != valueList.size())
				        		{
				        			throw new Exception("Mismatch between number of data values and timestamps returned from (Python engine) script");
				        		}
				        		
				        		// For that example, series "a" gets one point at 1000 ms because
				        		// its null value is skipped, while "b" gets two points.
				        		for(int timeIndex = 0; timeIndex < timeList.size() && timeIndex < valueList.size(); timeIndex++)
				        		{
				        			Double value = valueList.get(timeIndex);
				        			if(null != value)
				        			{
				        				Long t = timeList.get(timeIndex);
					        			// Timestamps are read as epoch milliseconds.
					        			Date date = new Date(t);
					        			series.addOrUpdate(date, value);
				        			}
				        		}
				        		
				        		seriesArray.add(series);
				        	}
				        }
				        catch(Exception e)
				        {
				        	// Any failure in this block, including a missing variable or lists of
				        	// the wrong shape (a ClassCastException or NullPointerException),
				        	// becomes an EvaluationException with the cause's text.
				        	throw new EvaluationException(this, e.toString());
				        }
	            	}
					finally
					{
						// The interpreter is closed even when evaluation throws. A failure while
						// closing is only logged, so it does not replace the original outcome.
						if(null != interp)
						{
							try
							{
								interp.close();
							}
							catch(Exception e)
							{
								ViewLogger.get().error(e.toString());
							}
						}
					}
	        	}
	        	else
	        	{
		            ScriptEngine engine = App.getGroovyEngine();
		        	// Fresh bindings on every evaluation keep one variable's script bindings out
		        	// of another's.
		        	Bindings bindings = engine.createBindings();
		        	Data data;
		            
		            int a = 97;
	    	    	List<Data> inputData = new ArrayList<Data>();
	    			for(Function f : getInputs())
	    			{
	    				try
	    				{
	    					data = f.evaluate(evalContext, getViewLogger());
	    				}
	    				catch (NoMatchingDataException e) {
	    					data = new Series("empty");
	    				}
	    				catch (NoDataException e) {
	    					data = new Series("empty");
	    				}
	    				
	    				//every data 'value' becomes a script binding
	    				bindings.put(Character.toString((char)a), data);
	    				inputData.add(data);
	    				++a;
	    			}
	            	
			        bindings.put("inputs", inputData);
			        // With no inputs, "data" is an empty Series here, whereas Python gets an empty
			        // TableData.
			        bindings.put("data", inputData.isEmpty() ? new Series("empty") : inputData.get(0));
			        bindings.put("_context", evalContext);
			        FunctionUtils.putEvalContextIntoMap(evalContext, bindings, true);
			        // "logger" is bound last, so no context entry can replace it.
			        bindings.put("logger", ViewLogger.get());
			        
			        // scriptResult is the value of the script's last expression. The variable's
			        // value is taken only from a binding the script left under the variable's
			        // name; otherwise newValue stays null.
			        scriptResult = engine.eval(script, bindings);
			        
			        if(bindings.containsKey(varName))
			        {
			        	newValue = bindings.get(varName);
			        }
	        	}
            }

            // This stores even null or an empty string, so later functions always find the key.
            evalContext.put(varName, newValue);

            // Only Boolean.TRUE counts; for Python, scriptResult is the SeriesArray built above.
            if (Boolean.TRUE.equals((getPropertyValue(RETURN_RESULT))))
            {
                if (scriptResult instanceof Data)
                    ret = (Data)scriptResult;
                else   // try for html purposes
                {
                    // A non-Data result is turned into text for the Html body; a null result
                    // becomes the text "null".
                    Html html = new Html(FUNCTION_NAME, null, null, "", scriptResult + "");
                    ret = html;
                }
            }
        }
        catch (ScriptException se)
        {
            // Only the Groovy path can throw ScriptException here. License failures wrapped inside
            // it are rethrown, and any other script error is turned into an Html message.
            LicenseCapabilityException.rethrowIfPresent(se);
            // The log records the script and the context keys through SafeLogUtils, plus the
            // exception class name, rather than the raw message.
            String contextDescription = SafeLogUtils.describeKeys(evalContext, VARIABLES_KEY);
            logger.warn("Variable script evaluation failed; script " + SafeLogUtils.describeText(script)
                    + "; evalContext " + contextDescription + "; cause "
                    + se.getClass().getSimpleName());

            String s = getDisplayMessage(se);
    		ViewLogger.get().error(s);
            ret = new Html(FUNCTION_NAME, null, null, "", s);
        }

        // we don't have valid associated metric or object, set fixed values so they don't cause problems
        if( ret instanceof Html)
        {
        	// Html results have no real metric or object, so fixed placeholders are set for code
        	// that expects them.
        	ret.setMetric(new Metric("no-metric"));
        	ret.setObject(new AnObject("no-object"));
        }
        
        return ret;
    }

    /**
     * Trims a script error for display. For "javax.script.ScriptException: No such property: x for
     * class: Script1", the text after the first colon is kept, "for class: Script1" is removed,
     * and trimming leaves "No such property: x". A null exception or blank message gives the
     * generic text.
     */
    static String getDisplayMessage(ScriptException exception)
    {
        String message = exception == null ? null : exception.getMessage();
        if (message == null || message.trim().length() == 0)
        {
            return "Variable script evaluation failed.";
        }

        int separator = message.indexOf(':');
        String display = separator < 0 ? message : message.substring(separator + 1);
        return display.replaceAll("for class.*", "").trim();
    }

	@Override
	protected void validateProperties(
			Map<Function, Collection<ValidationMessage>> results,
			Deque<Function> ancestry) 
	{
		super.validateProperties(results, ancestry);
		
		//Validate name
        
		String nameVal = (String)getPropertyValue(VariableFunction.NAME);
		String valueVal = (String)getPropertyValue(VariableFunction.VALUE);
		
		// A blank or missing name is an error; a non-blank name must also pass the identifier
		// check.
		if(nameVal != null && nameVal.trim().length() != 0)
		{
			try
			{
				//we dont allow spaces or dashes for Python/Jep usage
				StringUtils.validateIdentifier(nameVal, " -");
			}
			catch(Exception e)
			{
				getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "The variable name '" + nameVal + "'is not be a valid identifier ", this, props.get(VariableFunction.NAME)));
			}
        
			//for python if a variable is a single character that can clash with any data inputs supplied
			//by Surveyor (i.e. a,b,c etc) - we warn in that case
			if(nameVal.matches("[a-d]"))
			{
				getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, "Single letter variable names should be avoided as they may clash with variables assigned to data-inputs", this, props.get(VariableFunction.NAME)));
			}
		}
		else
		{
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "No variable name has been set", this, props.get(VariableFunction.NAME)));
		}
		
		
		// Only null is rejected; an empty value is allowed and means "use the first input", or an
		// empty string when there are no inputs.
		if(valueVal == null)
		{
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "No value has been specified for the variable '" + nameVal + "'", this, props.get(VariableFunction.VALUE)));
		}
	}
    
}
