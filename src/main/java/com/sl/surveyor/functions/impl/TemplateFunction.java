/*
 * Produces Html in three steps: it evaluates every input, binds the results and the evaluation
 * context into one parameter map, and runs the chosen template through StringUtils.applyTemplate.
 * The template is resolved by getTemplate before any input is evaluated. The result takes its
 * object and interval from the first input's result.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders its inputs into Html through a Velocity template: the library template when one is
 * chosen, else the inline template. The template sees the evaluation context, the results of the
 * inputs as $data (a list), $data0, $data1, ... and under their labels (with characters other
 * than letters, digits and '_' replaced by '_'). The head sections of Html inputs are kept in the
 * head of the result.
 */
public class TemplateFunction extends SimpleFunction
{
	public static final String TEMPLATE = "template";
	public static final String LIBRARY_TEMPLATE = "library-template";

	public TemplateFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		// Resolved first, so a missing template fails before any input is evaluated.
		String template = getTemplate(evalContext);
		Map<String, Object> p = new HashMap<String, Object>();
		// The context goes into the map first, so the $dataN and label keys added later replace
		// any context entries with the same name.
		FunctionUtils.putEvalContextIntoMap(evalContext, p, false);
		List<Data> results = new ArrayList<Data>();
		StringBuilder head = new StringBuilder();
		for (int i = 0; i < inputs.size(); i++)
		{
			Function input = inputs.get(i);
			Data d = input.evaluate(evalContext, getViewLogger());
			results.add(d);
			// A result is stored even when null, which keeps $dataN aligned with the input's
			// position.
			p.put("data" + i, d);
			String label = (String) input.getPropertyValue(LABEL);
			if (label != null && !label.trim().isEmpty())
			{
				// \W turns each non-word character into '_', e.g. the label " cpu load % " becomes
				// cpu_load__. When two labels map to the same key, the later input wins.
				p.put(label.trim().replaceAll("\\W", "_"), d);
			}
			if (d instanceof Html && ((Html) d).getHeadSection() != null)
			{
				head.append(((Html) d).getHeadSection());
			}
		}
		p.put("data", results);

		String body;
		try
		{
			// Runtime failures from the template engine become EvaluationExceptions that carry the
			// cause.
			body = StringUtils.applyTemplate(template, "template", p);
		}
		catch (RuntimeException e)
		{
			throw new EvaluationException(this, e.getMessage(), e);
		}
		// A null body gives an empty Html body; the collected head sections become the head.
		Html ret = new Html(getName(), null, null, head.toString(), body == null ? "" : body);
		if (!results.isEmpty())
		{
			Data first = results.get(0);
			ret.setObject(first.getObject());
			ret.setInterval(first.getInterval());
		}
		return ret;
	}

	private String getTemplate(Map evalContext) throws EvaluationException
	{
		// A set library template wins over the inline one; an Unavailable placeholder is reported
		// by its name.
		Object lib = getPropertyValue(LIBRARY_TEMPLATE);
		if (lib instanceof Unavailable)
		{
			throw new EvaluationException(this, "The library template '" + ((SurveyorLibrary) lib).getName() + "' is not available.");
		}
		if (lib != null)
		{
			return ((SurveyorLibrary) lib).getCode();
		}
		String template = getPropString(TEMPLATE, evalContext);
		if (template == null)
		{
			throw new EvaluationException(this, "Neither a template nor a library template is set.");
		}
		return template;
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		return Arrays.asList(Html.class);
	}

	@Override
	public String getName()
	{
		return "template";
	}
}
