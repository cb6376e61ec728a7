/*
 * Validates a name for a ZK input: check() trims the value and returns the first failing rule as a
 * message for the user, and validate() turns that message into a WrongValueException on the
 * component. The rules run in order: blank, already in use, forbidden substring, too long.
 */
package com.sl.surveyor.ui;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;

/**
 * Accepts a name that is not blank, is not one of the names in use, holds none of the invalid
 * substrings and is not longer than the maximum length (null: no limit). The name is checked as
 * it will be used, trimmed.
 */
public class NameConstraint implements Constraint
{
	private final Collection<String> invalidNames;

	private final List<String> invalidSubstrings;

	private final Integer maxLength;

	public NameConstraint(Collection<String> invalidNames, List<String> invalidSubstrings, Integer maxLength)
	{
		// Null collections are replaced by empty ones so check never has to test for them.
		this.invalidNames = invalidNames == null ? Collections.<String>emptySet() : invalidNames;
		this.invalidSubstrings = invalidSubstrings == null ? Collections.<String>emptyList() : invalidSubstrings;
		this.maxLength = maxLength;
	}

	@Override
	public void validate(Component comp, Object value) throws WrongValueException
	{
		String message = check(value == null ? null : value.toString());
		if (message != null)
		{
			throw new WrongValueException(comp, message);
		}
	}

	/**
	 * Why the name is not accepted, or null if it is.
	 */
	String check(String value)
	{
		String name = value == null ? "" : value.trim();
		if (name.isEmpty())
		{
			return "A name is required.";
		}
		if (invalidNames.contains(name))
		{
			return "The name '" + name + "' is already in use.";
		}
		for (String s : invalidSubstrings)
		{
			// An empty substring is skipped because every name contains it, which would reject all
			// names.
			if (!s.isEmpty() && name.contains(s))
			{
				return "The name may not contain '" + s + "'.";
			}
		}
		// The length is that of the trimmed name: "  abc  " passes a limit of 5.
		if (maxLength != null && name.length() > maxLength)
		{
			return "The name may not be longer than " + maxLength + " characters.";
		}
		return null;
	}
}
