/*
 * Lists the five ways a property gets its value, each with a lower-case display label;
 * PropertyDef.getValidModes offers them in this declaration order.
 */
package com.sl.surveyor.functions;

/**
 * How a function property gets its value: not at all, fixed in the view, or asked of the user when
 * the view runs (with an initial value, from a pick list, or with no initial value).
 * The constant names are stored as menu values and parsed back with valueOf, so toString stays the
 * constant name.
 */
public enum PropertyMode
{
	UNSET("unset"),
	PRESET("preset"),
	PROMPT("prompt"),
	PICK_LIST("pick-list"),
	USER("user");

	private final String displayName;

	private PropertyMode(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * The label shown in the property editor's mode column and menu.
	 */
	public String getDisplayName()
	{
		return displayName;
	}
}
