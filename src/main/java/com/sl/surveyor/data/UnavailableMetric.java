/*
 * A Metric marked Unavailable that remembers the full path it was referred to by, while its name
 * is only the last path element; copies keep the path.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.Unavailable;

/** Stands for a metric that a view refers to but that no module defines. */
public class UnavailableMetric extends Metric implements Unavailable
{
	private static final long serialVersionUID = 1L;

	private final String path;

	/** The name is the last element of the path. */
	public UnavailableMetric(String path)
	{
		// lastIndexOf gives -1 when there is no slash, so the whole path becomes the name:
		// "cpu/load" gives "load", and "load" gives "load" too.
		super(path.substring(path.lastIndexOf('/') + 1));
		this.path = path;
	}

	private UnavailableMetric(UnavailableMetric other)
	{
		super(other);
		path = other.path;
	}

	@Override
	protected Metric copyInstance()
	{
		return new UnavailableMetric(this);
	}

	/** The path it was created with. */
	@Override
	public String getPath()
	{
		return path;
	}
}
