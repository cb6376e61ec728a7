/*
 * A placeholder object marked Unavailable; both constructors pass the name, and optionally the
 * type, straight to AnObject with no further checks.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.Unavailable;

/** Stands for an object that a view refers to but that cannot be found. */
public class UnavailableAnObject extends AnObject implements Unavailable
{
	private static final long serialVersionUID = 1L;

	public UnavailableAnObject(String name)
	{
		super(name);
	}

	public UnavailableAnObject(String name, ObjectType type)
	{
		super(name, type);
	}
}
