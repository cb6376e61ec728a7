/*
 * Validator for any function that has an "interval" property; each call adds at most one warning,
 * to the function's entry in the shared results map.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Checks, for a loop over intervals, that a function's interval property follows the loop: a
 * preset interval that is not the iterator ignores the loop, so a warning is added.
 */
public class IntervalPropertyValidator implements Validator
{
	private static final String INTERVAL = "interval";

	public IntervalPropertyValidator()
	{
	}

	@Override
	public void validate(Function function, Map<Function, Collection<ValidationMessage>> results)
	{
		PropertyDef pd = function.getProperty(INTERVAL);
		// Only a preset IntervalDefinition can conflict; a missing property, any mode other than
		// preset, or another type of value passes.
		if (pd == null || pd.getMode() != PropertyMode.PRESET || !(pd.getPropertyValue() instanceof IntervalDefinition))
		{
			return;
		}
		IntervalDefinition ivl = (IntervalDefinition) pd.getPropertyValue();
		// The loop's iterator interval passes, since it follows the loop.
		if (ivl.isIterator())
		{
			return;
		}
		// The collection is created on the first message and shared with other validators.
		Collection<ValidationMessage> messages = results.get(function);
		if (messages == null)
		{
			messages = new ArrayList<ValidationMessage>();
			results.put(function, messages);
		}
		messages.add(new ValidationMessage(EventMessage.Type.WARN, "'" + INTERVAL + "' of " + function.getName()
				+ " is preset to '" + ivl.getName() + "' and does not follow the loop over intervals", function, pd));
	}
}
