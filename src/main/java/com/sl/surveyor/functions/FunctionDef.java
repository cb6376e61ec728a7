/*
 * Per-name definition of a kind of function; instances are made through createInstance, which
 * Function.copy also uses.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.log.ValidationMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The definition of one kind of function (one XML element name): its property templates, the
 * input signatures it accepts, and the factory of its instances. There is one instance per name.
 */
public interface FunctionDef
{
	String getName();

	/** The property templates; instances get copies of them. */
	Collection<PropertyDef> getProperties();

	Collection<FunctionTransformation> getTransformations();

	/** Null unless the function is deprecated. */
	String getDeprecationMessage();

	/** Problems with the inputs of the function; never null. */
	Collection<ValidationMessage> validateInputs(Function f);

	/**
	 * Takes ready-made inputs and a property map of the same form as Function.getProperties.
	 */
	Function createInstance(List<Function> inputs, Map<String, PropertyDef> props);
}
