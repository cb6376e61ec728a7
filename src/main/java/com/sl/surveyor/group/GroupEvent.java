/*
 * Carries the changed group as the event source, together with what happened to it. setImport
 * marks events raised by an import and can be set after construction, unlike the type.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.event.Event;

/**
 * Thrown on every change to the stored groups. Both the group and the type are null after an import
 * that changed many groups at once.
 */
public class GroupEvent extends Event<AnGroup>
{
	private static final long serialVersionUID = 1L;

	public enum Type
	{
		CREATED, UPDATED, DELETED
	}

	private final Type type;
	private boolean isImport;

	public GroupEvent(AnGroup group, Type type)
	{
		super(group);
		this.type = type;
	}

	public Type getType()
	{
		return type;
	}

	public boolean isImport()
	{
		return isImport;
	}

	public void setImport(boolean isImport)
	{
		this.isImport = isImport;
	}
}
