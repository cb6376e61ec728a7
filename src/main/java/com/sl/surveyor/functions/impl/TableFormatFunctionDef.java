/*
 * Registers the table-format properties, with defaults matching the fallbacks in
 * TableFormatFunction, and creates instances of that function. Only TableData input is accepted,
 * producing Html.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines table-format, which renders a table as formatted Html.
 */
public class TableFormatFunctionDef extends SimpleFunctionDef
{
	public TableFormatFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] { TableData.class }, Html.class));
		// Comma-separated columns to show, all if unset.
		addProp("columns", PropertyDef.TYPE_STRING, false, false);
		// These literal names must stay equal to the constants TableFormatFunction reads them by.
		addProp("number-format", PropertyDef.TYPE_STRING, false, false, "#,##0.##");
		addProp("date-format", PropertyDef.TYPE_STRING, false, false, "yyyy-MM-dd HH:mm");
		// header defaults to true; TableFormatFunction also treats an unset header as true.
		addProp("header", PropertyDef.TYPE_BOOLEAN, false, false, Boolean.TRUE);
		// CSS class of the table element.
		addProp("style", PropertyDef.TYPE_STRING, false, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new TableFormatFunction(inputs, props, this);
	}
}
