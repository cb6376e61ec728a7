/*
 * Interface of a view node. Its definition supplies the properties and the accepted inputs,
 * getInputs gives the child functions, and evaluate turns them into a Data result using a context
 * map. Copying, XML output and the contains and findFirst searches all walk the same input tree.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.util.Pair;

import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

/**
 * One node of a view: a processing function with properties, whose inputs are other functions.
 * Its XML form is an element named getName(), with one attribute per property and the inputs as
 * child elements.
 */
public interface Function extends FunctionContainer
{
	/** The XML element name, such as "get-data". */
	String getName();

	/** The value of the "id" property, or null. */
	String getId();

	FunctionDef getDefinition();

	/**
	 * Failures, including cancellation, surface as EvaluationException or a subclass such as
	 * NoDataException or InstanceRequiredException.
	 */
	Data evaluate(Map<String, Object> evalContext) throws EvaluationException;

	Data evaluate(Map<String, Object> evalContext, ViewLogger vl) throws EvaluationException;

	ViewLogger getViewLogger();

	/** Prepares the properties before evaluation; may be called repeatedly. */
	void initProps();

	/** The design-time value of the property (preset value, otherwise its default), or null. */
	Object getPropertyValue(String name);

	/**
	 * Null when the function has no property of that name; the validators rely on this.
	 */
	PropertyDef getProperty(String name);

	Map<String, PropertyDef> getProperties();

	/** The properties grouped for the editor: this function's own group first, then "common". */
	Map<String, Collection<PropertyDef>> getGroupedProperties();

	/** The properties that must be supplied when the view runs. */
	Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context);

	Collection<? extends Class<? extends Data>> getResultType();

	/**
	 * Adds messages to results under the function they concern, the same map that Validator
	 * implementations fill with one collection per function.
	 */
	void validate(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry, boolean recurse);

	String toXml();

	String toXml(String indent);

	Element toJDOM();

	/** A deep copy, built through the definition. */
	Function copy();

	/**
	 * The names of the functions that may be added as inputs, each with its insert position (or
	 * -1); null means no restriction.
	 */
	List<Pair<String, Integer>> getFunctionsAllowedToAdd();

	void setUp();

	void tearDown();

	/** Null unless the function is deprecated. */
	String getDeprecationMessage();

	/** Called by the editor after the mode or value of one of the properties changed. */
	void propertyChanged(PropertyDef pd);

	/** True if this function or any function below it is exactly of the given class. */
	boolean contains(Class funcClass);

	/** The first function of exactly the given class, depth-first, or null. */
	Function findFirst(Class funcClass);
}
