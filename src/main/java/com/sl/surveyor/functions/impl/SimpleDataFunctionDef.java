/*
 * Supplies the shared property templates for definitions whose functions query the data layer. A
 * subclass constructor calls addDataProperties after super(name), so these templates come after
 * the common ones that SimpleFunctionDef puts in propDefs.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.PropertyDef;

/**
 * Base of the definitions of data-fetching functions (those the editor drags as
 * "data-function").
 */
public abstract class SimpleDataFunctionDef extends SimpleFunctionDef
{
	protected SimpleDataFunctionDef(String name)
	{
		super(name);
	}

	/**
	 * Adds the properties of the functions that query the data layer: object-type (whose change
	 * rebuilds the given dependents), interval, maxdays, the source module, the hidden dataTypes
	 * restriction and business-days-only.
	 */
	protected void addDataProperties(String... objectTypeDependents)
	{
		PropertyDef objectType = new PropertyDef(SimpleFunction.OBJECT_TYPE, PropertyDef.TYPE_OBJECT_TYPE, true, true);
		// Interval (5) has a lower sort order than object-type (10), so interval ranks first
		// wherever sort order is used; both are promptable and required.
		objectType.setSortOrder(10);
		objectType.setDependents(objectTypeDependents);
		propDefs.add(objectType);
		PropertyDef interval = new PropertyDef(SimpleFunction.INTERVAL, PropertyDef.TYPE_INTERVAL, true, true);
		interval.setSortOrder(5);
		propDefs.add(interval);
		propDefs.add(new PropertyDef("maxdays", PropertyDef.TYPE_INTEGER, false, false));
		// The module the view was written for; set by the migration of older views.
		propDefs.add(new PropertyDef("module", PropertyDef.TYPE_STRING, false, false));
		propDefs.add(new PropertyDef(SimpleDataFunction.DATA_TYPES, PropertyDef.TYPE_STRING, false, false));
		PropertyDef businessDays = new PropertyDef(SimpleDataFunction.BUSINESS_DAYS_ONLY, PropertyDef.TYPE_BOOLEAN, false, false);
		// Business-days-only gets a default of false, so it stays off unless it is set.
		businessDays.setPropertyValue(Boolean.FALSE);
		propDefs.add(businessDays);
	}
}
