package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Defines get-spreadsheet-data, which reads data from a spreadsheet file on the server.
 */
public class GetSpreadsheetDataFunctionDef extends SimpleFunctionDef
{
	public GetSpreadsheetDataFunctionDef(String name)
	{
		super(name);
		transformations.add(new FunctionTransformation(new Class<?>[] {}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class<?>[] {}, TableData.class));
		// Path of the workbook, relative to the spreadsheet directory.
		addProp("spreadsheet", PropertyDef.TYPE_SPREADSHEET, true, true);
		PropertyDef sheetType = addProp("sheet-type", PropertyDef.TYPE_OPTION, false, false, "multi-object");
		sheetType.setOptions(new String[] { "multi-object", "single-object", "table" });
		PropertyDef objectType = addProp(SimpleFunction.OBJECT_TYPE, PropertyDef.TYPE_OBJECT_TYPE, true, false);
		objectType.setDependents("object", "metric");
		addProp("object", PropertyDef.TYPE_OBJECT, true, false);
		addProp("metric", PropertyDef.TYPE_METRIC, true, false);
		addProp(SimpleFunction.INTERVAL, PropertyDef.TYPE_INTERVAL, true, false);
		// The module the view was written for; set by the migration of older views.
		addProp("module", PropertyDef.TYPE_STRING, false, false);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new GetSpreadsheetDataFunction(inputs, props, this);
	}
}
