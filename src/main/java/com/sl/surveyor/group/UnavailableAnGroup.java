/*
 * Stands in for a group that a view names but no group has; it is built from that name alone and
 * marks itself with the Unavailable interface.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.functions.Unavailable;

/**
 * Stands for a group a view refers to by a name that no group has. It has no members.
 */
public class UnavailableAnGroup extends AnGroupImpl implements Unavailable
{
	private static final long serialVersionUID = 1L;

	public UnavailableAnGroup(String name)
	{
		super(null, name);
	}
}
