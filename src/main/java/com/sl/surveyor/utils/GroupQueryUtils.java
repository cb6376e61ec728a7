/*
 * Answers group membership questions by scanning every group from App.getGroups() and matching
 * names ignoring case. getGroups looks only at each group's direct children, while isMember goes
 * through getMembers, which expands a group's descendants. Results come back as sorted sets, so a
 * name found twice is listed once.
 */
package com.sl.surveyor.utils;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.group.AnGroup;

/**
 * Group membership queries for report templates and conditions (bound as "groupapi"). Objects
 * and groups are named; names match ignoring case.
 */
public class GroupQueryUtils
{
	public GroupQueryUtils()
	{
	}

	/**
	 * The names of the groups that have an object of that name as a direct member.
	 */
	public Collection<String> getGroups(String objectName)
	{
		// Natural String ordering sorts the names case-sensitively, and two groups with exactly
		// the same name collapse into one entry.
		Set<String> ret = new TreeSet<String>();
		if (objectName == null)
		{
			return ret;
		}
		for (AnGroup group : App.getGroups().getGroups())
		{
			for (AnObject member : group.getChildren())
			{
				// Subgroups are skipped, so an object reached only through a nested group does not
				// count. The break stops scanning a group once it has been added.
				if (!(member instanceof AnGroup) && objectName.equalsIgnoreCase(member.getName()))
				{
					ret.add(group.getName());
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * True if the group, or one of its subgroups, has an object of that name, not counting
	 * excluded objects.
	 */
	public boolean isMember(String objectName, String groupName)
	{
		if (objectName == null)
		{
			return false;
		}
		// A null or unknown group gives an empty member list, so the answer is false.
		for (String member : getMembers(groupName))
		{
			if (member.equalsIgnoreCase(objectName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The names of the objects in the group and its subgroups, not counting excluded objects; empty
	 * when there is no such group.
	 */
	public Collection<String> getMembers(String groupName)
	{
		Set<String> ret = new TreeSet<String>();
		AnGroup group = findGroup(groupName);
		if (group == null)
		{
			return ret;
		}
		for (AnObject member : group.getDescendants(ObjectType.MIXED, true, true))
		{
			// Groups among the descendants are dropped, so only plain objects are returned. Names
			// differing only in case, such as "Web" and "web", are both kept.
			if (!(member instanceof AnGroup))
			{
				ret.add(member.getName());
			}
		}
		return ret;
	}

	/**
	 * Returns the first group whose name matches ignoring case. When two groups differ only by
	 * case, the one earlier in App.getGroups() wins.
	 */
	private static AnGroup findGroup(String groupName)
	{
		if (groupName == null)
		{
			return null;
		}
		for (AnGroup group : App.getGroups().getGroups())
		{
			if (groupName.equalsIgnoreCase(group.getName()))
			{
				return group;
			}
		}
		return null;
	}
}
