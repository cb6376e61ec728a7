/*
 * An ObjectType marked Unavailable that keeps the path it was referred to by and reports it from
 * getPath, taking its name from the last path element.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.Named;
import com.sl.surveyor.functions.Unavailable;

/** Stands for an object type that is referred to but that no active module defines. */
public class UnavailableObjectType extends ObjectType implements Unavailable, Named
{
	private static final long serialVersionUID = 1L;

	private final String path;

	/** The name is the last element of the path. */
	public UnavailableObjectType(String path)
	{
		// A path ending in a slash gives an empty name, for example "a/b/" gives ""; the second
		// super argument is always null here.
		super(path.substring(path.lastIndexOf('/') + 1), null);
		this.path = path;
	}

	private UnavailableObjectType(UnavailableObjectType other)
	{
		// copyInstance relies on this constructor, so copies of the type keep the original path.
		super(other);
		path = other.path;
	}

	@Override
	protected ObjectType copyInstance()
	{
		return new UnavailableObjectType(this);
	}

	/** The path it was created with. */
	@Override
	public String getPath()
	{
		return path;
	}
}
