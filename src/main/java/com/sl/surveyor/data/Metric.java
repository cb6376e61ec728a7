/*
 * Models one node of a metric tree that belongs to an object type, building on TreeNode for names,
 * parents and paths. A node is a folder while its data type is null. Module and object type are
 * normally set only on the root and are found by walking up the parents. copyInstance gives
 * TreeNode a copy made by the copy constructor, and updateState merges another node's definition
 * into this one and reports which fields changed.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.source.Module;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

/**
 * A node of the metric tree of an object type: either a folder (no data type) or a metric whose data
 * type says what kind of {@link Data} it yields. The root of each tree knows its module and object
 * type.
 */
public class Metric extends TreeNode<Metric> implements Named
{
	private static final long serialVersionUID = 1L;

	private String displayName;
	private String units;
	private String metricGroup;
	private Class<? extends Data> dataType;
	/**
	 * Both flags default to true, matching MetricsFile.readContent, which treats any value other
	 * than "false" as true.
	 */
	private boolean cacheable = true;
	private boolean intervalDependent = true;
	/**
	 * Being transient, the module is not serialized, so after deserialization getModule yields
	 * null until it is set again.
	 */
	private transient Module module;
	private ObjectType objectType;

	/** A new root, or a node that is added to a parent later. */
	public Metric(String name)
	{
		super(name);
	}

	/** Create a metric and add it to the parent. */
	public Metric(String name, Metric parent)
	{
		super(name, parent);
	}

	/** A copy that takes the other metric's parent but is not added to it. */
	public Metric(Metric other)
	{
		super(other);
		displayName = other.displayName;
		units = other.units;
		metricGroup = other.metricGroup;
		dataType = other.dataType;
		cacheable = other.cacheable;
		intervalDependent = other.intervalDependent;
		// The module and object type are shared with the original, not copied.
		module = other.module;
		objectType = other.objectType;
	}

	@Override
	protected Metric copyInstance()
	{
		return new Metric(this);
	}

	/** True for a folder, which has no data type. */
	public boolean isFolder()
	{
		return dataType == null;
	}

	/** The name shown to users; the name itself if no display name was set. */
	public String getDisplayName()
	{
		return displayName != null ? displayName : getName();
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getUnits()
	{
		return units;
	}

	public void setUnits(String units)
	{
		this.units = units;
	}

	public String getMetricGroup()
	{
		return metricGroup;
	}

	public void setMetricGroup(String metricGroup)
	{
		this.metricGroup = metricGroup;
	}

	public Class<? extends Data> getDataType()
	{
		return dataType;
	}

	public void setDataType(Class<? extends Data> dataType)
	{
		this.dataType = dataType;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isIntervalDependent()
	{
		return intervalDependent;
	}

	public void setIntervalDependent(boolean intervalDependent)
	{
		this.intervalDependent = intervalDependent;
	}

	/** The module of the tree: this node's own if set, otherwise that of its nearest ancestor. */
	public Module getModule()
	{
		// Walks up until a node has a module or the root is reached, and a root without one
		// returns null; e.g. a metric two levels down whose module is set only on the root makes
		// two parent calls.
		if (module != null || parent == null)
		{
			return module;
		}
		return parent.getModule();
	}

	public void setModule(Module module)
	{
		this.module = module;
	}

	/** The object type of the tree: this node's own if set, otherwise that of its nearest ancestor. */
	public ObjectType getObjectType()
	{
		if (objectType != null || parent == null)
		{
			return objectType;
		}
		return parent.getObjectType();
	}

	public void setObjectType(ObjectType objectType)
	{
		this.objectType = objectType;
	}

	/** Also copies the display name, units, group, data type and the two flags. */
	@Override
	public synchronized Collection<String> updateState(Metric other)
	{
		// The parent's result is copied into a new HashSet so that names can be added to it,
		// whatever collection super returns.
		Collection<String> changed = new HashSet<String>(super.updateState(other));
		// A root's definition is never changed here; only what TreeNode.updateState changed is
		// reported.
		if (isRoot())
		{
			return changed;
		}
		// Each field is compared and copied on its own and its name is added to the result; e.g.
		// changing only units and cacheable returns those two names plus any names from super.
		if (!Objects.equals(displayName, other.displayName))
		{
			displayName = other.displayName;
			changed.add("displayName");
		}
		if (!Objects.equals(units, other.units))
		{
			units = other.units;
			changed.add("units");
		}
		if (!Objects.equals(metricGroup, other.metricGroup))
		{
			metricGroup = other.metricGroup;
			changed.add("metricGroup");
		}
		if (!Objects.equals(dataType, other.dataType))
		{
			dataType = other.dataType;
			changed.add("dataType");
		}
		if (cacheable != other.cacheable)
		{
			cacheable = other.cacheable;
			changed.add("cacheable");
		}
		if (intervalDependent != other.intervalDependent)
		{
			intervalDependent = other.intervalDependent;
			changed.add("intervalDependent");
		}
		return changed;
	}
}
