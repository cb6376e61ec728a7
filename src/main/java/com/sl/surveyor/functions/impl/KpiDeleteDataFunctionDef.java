/*
 * Declares the KPI delete function for the function framework: the input shapes it accepts, its
 * configurable properties and the factory that builds KpiDeleteDataFunction instances. Property
 * names and kpi-type options come from constants on KpiDeleteDataFunction, so the definition and
 * the evaluator read the same keys.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class KpiDeleteDataFunctionDef extends SimpleFunctionDef
{	
	public KpiDeleteDataFunctionDef()
	{
		// The default name is the simple class name, not the NAME constant.
		this(KpiDeleteDataFunction.class.getSimpleName());		
	}
	
	public KpiDeleteDataFunctionDef(String name)
	{
		super(name);
		// Either a Series or a SeriesArray input maps to Html output; evaluateEx does not read its
		// inputs.
		transformations.add(new FunctionTransformation(new Class<?>[] { Series.class }, Html.class));
		transformations.add(new FunctionTransformation(new Class<?>[] { SeriesArray.class }, Html.class));
		PropertyDef pd_kpiType = new PropertyDef(KpiDeleteDataFunction.PROP_DEF_KPI_TYPE, PropertyDef.TYPE_OPTION, false,	true);
		pd_kpiType.setOptions(KpiDeleteDataFunction.KPI_TYPES_ALL);
		propDefs.add(pd_kpiType);
		PropertyDef pd_keep = new PropertyDef(KpiDeleteDataFunction.PROP_DEF_KPI_DAYS_KEEP, PropertyDef.TYPE_INTEGER, false,	true);
		// By default, data older than two days is deleted.
		pd_keep.setPropertyValue(2);
		propDefs.add(pd_keep);		
		// These four counts have no default and a false last flag; evaluateEx falls back to
		// kpi-days-keep when one yields no value.
		PropertyDef pd_kpiByGroup = new PropertyDef(KpiDeleteDataFunction.PROP_DEF_DAYS_KPI_BY_GROUP, PropertyDef.TYPE_INTEGER, false,	false);
		propDefs.add(pd_kpiByGroup);
		PropertyDef pd_kpiBySystem = new PropertyDef(KpiDeleteDataFunction.PROP_DEF_DAYS_KPI_BY_SYSTEM, PropertyDef.TYPE_INTEGER, false,	false);
		propDefs.add(pd_kpiBySystem);		
		PropertyDef pd_log = new PropertyDef(KpiDeleteDataFunction.PROP_DEF_DAYS_LOG, PropertyDef.TYPE_INTEGER, false,	false);
		propDefs.add(pd_log);	
		PropertyDef pd_run = new PropertyDef(KpiDeleteDataFunction.PROP_DEF_DAYS_RUN, PropertyDef.TYPE_INTEGER, false,	false);
		propDefs.add(pd_run);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		// Each call builds a new instance bound to this definition.
		return new KpiDeleteDataFunction(inputs, props, this);
	}
}
