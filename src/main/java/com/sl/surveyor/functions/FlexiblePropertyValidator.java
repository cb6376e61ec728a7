/*
 * Validator bound at construction to a function class, a property name and the loop's iterator
 * value. Each validate call appends at most one warning, to the function's entry in the shared
 * results map.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.Named;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Checks that a function of one class, inside a loop, takes one of its properties from the loop:
 * the property must be preset to the loop placeholder (the iterator value) or be asked for
 * (prompt, pick list, user), in which case the user decides. Otherwise a warning is added.
 */
public class FlexiblePropertyValidator implements Validator
{
	private final Class<? extends Function> functionClass;
	private final String propName;
	private final Object iteratorValue;

	public FlexiblePropertyValidator(Class<? extends Function> functionClass, String propName, Object iteratorValue)
	{
		this.functionClass = functionClass;
		this.propName = propName;
		this.iteratorValue = iteratorValue;
	}

	@Override
	public void validate(Function function, Map<Function, Collection<ValidationMessage>> results)
	{
		if (!functionClass.isInstance(function))
		{
			return;
		}
		// A function without the property passes, and so does any asked-for mode, since the user
		// then picks the value.
		PropertyDef pd = function.getProperty(propName);
		if (pd == null || pd.getMode() == PropertyMode.PROMPT || pd.getMode() == PropertyMode.PICK_LIST
				|| pd.getMode() == PropertyMode.USER)
		{
			return;
		}
		// Values compare by name, so distinct objects with the same name pass, and two null values
		// both become "null" and pass.
		if (pd.getMode() == PropertyMode.PRESET && nameOf(pd.getPropertyValue()).equals(nameOf(iteratorValue)))
		{
			return;
		}
		// The collection is created on the first message, so other validators add to the same
		// per-function collection.
		Collection<ValidationMessage> messages = results.get(function);
		if (messages == null)
		{
			messages = new ArrayList<ValidationMessage>();
			results.put(function, messages);
		}
		messages.add(new ValidationMessage(EventMessage.Type.WARN, "'" + propName + "' of " + function.getName()
				+ " should be " + nameOf(iteratorValue) + " inside this loop", function, pd));
	}

	private static String nameOf(Object o)
	{
		if (o instanceof Named)
		{
			return ((Named) o).getName();
		}
		return String.valueOf(o);
	}
}
