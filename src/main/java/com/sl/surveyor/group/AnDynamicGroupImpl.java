/*
 * Replaces a group's stored children with a query. memberObjects asks the Members link for the
 * objects of the member type that match the condition, getChildren copies that result, and the add
 * and remove methods throw. With no subgroups, the inherited getDescendants and getDescendantMap
 * work only over the queried objects.
 */
package com.sl.surveyor.group;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

/**
 * A stored group whose members are computed on every request: the top-level objects of the member
 * type for which the condition holds. Without Members (not managed by Groups) it has none.
 */
public class AnDynamicGroupImpl extends AnGroupImpl implements AnDynamicGroup
{
	private static final long serialVersionUID = 1L;

	private String condition;

	/** For MyBatis. */
	AnDynamicGroupImpl()
	{
	}

	public AnDynamicGroupImpl(Integer id, String name, ObjectType memberType, String condition)
	{
		super(id, name, memberType);
		this.condition = condition;
	}

	@Override
	public String getCondition()
	{
		return condition;
	}

	void setCondition(String condition)
	{
		this.condition = condition;
	}

	/** A new set of the objects that satisfy the condition now. */
	@Override
	public Set<AnObject> getChildren()
	{
		// A fresh copy on every call, so changing it does not affect the group, and two calls may
		// differ.
		return new HashSet<AnObject>(memberObjects());
	}

	@Override
	public void addChild(AnObject o)
	{
		throw new UnsupportedOperationException("The members of the dynamic group " + getName() + " come from its condition");
	}

	@Override
	public void removeChild(AnObject o)
	{
		throw new UnsupportedOperationException("The members of the dynamic group " + getName() + " come from its condition");
	}

	@Override
	Collection<AnObject> memberObjects()
	{
		// Without a Members link the group reports no members rather than failing.
		if (members == null)
		{
			return Collections.emptyList();
		}
		return members.select(getMemberType(), condition);
	}

	@Override
	Collection<AnGroup> subgroups()
	{
		return Collections.emptyList();
	}
}
