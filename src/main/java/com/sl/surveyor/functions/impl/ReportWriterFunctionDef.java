/*
 * Defines report, which turns its inputs into one Html result. The constructor registers three
 * alternative template sources, an export mode, page layout options, chart settings and an
 * auto-refresh interval, several of them with fixed option lists. createInstance builds a
 * ReportWriterFunction, whose constants supply most of the property names.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.ChartImageQuality;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines report, which renders the results of all its inputs into an Html report through a
 * template (inline, a file under the reports directory, or a library template).
 */
public class ReportWriterFunctionDef extends SimpleFunctionDef
{
	public ReportWriterFunctionDef(String name)
	{
		super(name);
		// anyInputs lets the report take all of its inputs, not just the one Data input named in
		// the transformation below.
		anyInputs = true;
		transformations.add(new FunctionTransformation(new Class<?>[] { Data.class }, Html.class));
		addProp(ReportWriterFunction.TEMPLATE, PropertyDef.TYPE_HTML, false, false);
		addProp(ReportWriterFunction.FILE, PropertyDef.TYPE_STRING, false, false);
		addProp("library-template", PropertyDef.TYPE_LIBRARY_TEMPLATE, false, false);
		// Export defaults to "page", which is also the first of the listed choices.
		PropertyDef export = addProp(ReportWriterFunction.EXPORT, PropertyDef.TYPE_OPTION, false, false, "page");
		export.setOptions(new String[] { "page", "fragment", "excel", "csv", "none" });
		// Page size and page orientation have fixed choices but no default.
		PropertyDef size = addProp(ReportWriterFunction.PAGE_SIZE, PropertyDef.TYPE_OPTION, false, false);
		size.setOptions(new String[] { "A3", "A4", "A5", "Letter", "Legal", "Tabloid" });
		PropertyDef orientation = addProp(ReportWriterFunction.PAGE_ORIENTATION, PropertyDef.TYPE_OPTION, false, false);
		orientation.setOptions(new String[] { "portrait", "landscape" });
		addProp(ReportWriterFunction.PAGE_HTML_WIDTH, PropertyDef.TYPE_INTEGER, false, false);
		addProp(ReportWriterFunction.BREAK_AFTER_OUTPUT, PropertyDef.TYPE_BOOLEAN, false, false, Boolean.TRUE);
		PropertyDef quality = addProp(ReportWriterFunction.CHART_IMAGE_QUALITY, PropertyDef.TYPE_OPTION, false, false);
		// The quality choices are the enum constant names, so renaming a ChartImageQuality
		// constant changes the values accepted here.
		quality.setOptions(new String[] { ChartImageQuality.LOW.name(), ChartImageQuality.MEDIUM.name(), ChartImageQuality.HIGH.name() });
		addProp(ReportWriterFunction.CHART_INTERACTIVE_FLOAT, PropertyDef.TYPE_BOOLEAN, false, false);
		// Auto-refresh defaults to 300, in seconds going by the property's name.
		addProp(ReportWriterFunction.PROP_DEF_AUTO_REFRESH_SECONDS, PropertyDef.TYPE_INTEGER, false, false, 300);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new ReportWriterFunction(inputs, props, this);
	}
}
