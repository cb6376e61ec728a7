/*
 * Declares the template function: any inputs, an Html result, and the inline and library template
 * properties that TemplateFunction reads.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines template, which renders its inputs into Html through a Velocity template (inline or a
 * library template).
 */
public class TemplateFunctionDef extends SimpleFunctionDef
{
	public TemplateFunctionDef(String name)
	{
		super(name);
		// anyInputs makes validateInputs accept any number and kind of inputs, including none.
		anyInputs = true;
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Html.class));
		addProp("template", PropertyDef.TYPE_HTML, false, false);
		addProp("library-template", PropertyDef.TYPE_LIBRARY_TEMPLATE, false, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new TemplateFunction(inputs, props, this);
	}
}
