/*
 * Offers a drop-down tree of object types under the given roots, showing each type's name and
 * icon. The initial type is kept in its own field so it stays selectable even when hidden and
 * after another type is chosen.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.ObjectType;

import java.util.List;

/**
 * Chooses an object type from the type trees below the given roots (hidden types are not
 * offered, except the current one). Choosing a type posts "onChange".
 */
public class ObjectTypeSelector extends TreeNodeSelector<ObjectType>
{
	private static final long serialVersionUID = 1L;

	private final ObjectType current;

	public ObjectTypeSelector(ObjectType current, List<ObjectType> roots)
	{
		super(current);
		this.current = current;
		// Built here, after current is set, because isSelectable reads it.
		buildTree(roots);
	}

	public ObjectType getSelectedObject()
	{
		return getSelected();
	}

	@Override
	boolean isSelectable(ObjectType t)
	{
		return t.isVisible() || t.equals(current);
	}

	@Override
	String getText(ObjectType t)
	{
		return t.getName();
	}

	@Override
	String getImage(ObjectType t)
	{
		return t.getIconPath();
	}
}
