/*
 * Platforms form a tree, and each platform lists, in order, the platforms whose metric support it
 * takes; an empty list means it uses its parent's. The module name is set on one node and found by
 * walking up to it. updateState copies the list from a node of another tree and reports what
 * changed.
 */
package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * A node of the platform tree of an object type. A platform takes the metric support of the
 * platforms named in its metric-support list, in that order; an empty list means it inherits from
 * its parent.
 */
public class Platform extends TreeNode<Platform>
{
	private static final long serialVersionUID = 1L;

	/** The platform of objects whose platform is not known. */
	public static final Platform UNKNOWN = new Platform("unknown");

	/**
	 * getMetricSupport returns this list itself, so a caller's changes to it alter the platform;
	 * setMetricSupport and the copy constructor copy the list instead.
	 */
	private List<String> metricSupport = new ArrayList<String>();
	private String moduleName;

	public Platform(String name)
	{
		super(name);
	}

	/** Create a platform and add it to the parent (if any). */
	public Platform(String name, Platform parent)
	{
		super(name, parent);
	}

	/** A copy that takes the other platform's parent but is not added to it. */
	public Platform(Platform other)
	{
		super(other);
		metricSupport = new ArrayList<String>(other.metricSupport);
		moduleName = other.moduleName;
	}

	@Override
	protected Platform copyInstance()
	{
		return new Platform(this);
	}

	/** The names of the platforms whose metric support this platform inherits, in order of use. */
	public List<String> getMetricSupport()
	{
		return metricSupport;
	}

	public void setMetricSupport(Collection<String> platformNames)
	{
		metricSupport = new ArrayList<String>(platformNames);
	}

	/** The name of the module whose platform tree this is: this node's own if set, otherwise its nearest ancestor's. */
	public String getModuleName()
	{
		if (moduleName != null || parent == null)
		{
			return moduleName;
		}
		return parent.getModuleName();
	}

	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}

	/** True if this platform or one of its ancestors has the given name. */
	public boolean isA(String platformName)
	{
		// For a platform "linux" under "unix", linux.isA("unix") is true but unix.isA("linux") is
		// false, because only the platform and its ancestors are checked.
		for (Platform p = this; p != null; p = p.getParent())
		{
			if (p.getName().equals(platformName))
			{
				return true;
			}
		}
		return false;
	}

	/** Also copies the metric-support list. */
	@Override
	public synchronized Collection<String> updateState(Platform other)
	{
		Collection<String> changed = new HashSet<String>(super.updateState(other));
		// The root's list is never copied, and a list with the same names in the same order counts
		// as unchanged.
		if (!isRoot() && !metricSupport.equals(other.metricSupport))
		{
			metricSupport = new ArrayList<String>(other.metricSupport);
			changed.add("metricSupport");
		}
		return changed;
	}
}
