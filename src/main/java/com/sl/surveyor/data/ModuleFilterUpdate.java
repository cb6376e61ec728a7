/*
 * Immutable event describing one filter change, identified by object type, metric and module, with
 * an UpdateType saying whether the filter was added, removed or changed.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.Event;

/** A filter (the condition under which objects support a metric) was added, removed or changed. */
public class ModuleFilterUpdate extends Event<Object>
{
	private static final long serialVersionUID = 1L;

	public enum UpdateType
	{
		ADDED, REMOVED, UPDATED
	}

	private final UpdateType updateType;
	private final ObjectType objectType;
	private final Metric metric;
	/**
	 * Transient, so an event that has been serialized and read back returns null from getModule
	 * while the other fields survive.
	 */
	private final transient Module module;

	public ModuleFilterUpdate(UpdateType updateType, Object source, ObjectType objectType, Metric metric, Module module)
	{
		super(source);
		this.updateType = updateType;
		this.objectType = objectType;
		this.metric = metric;
		this.module = module;
	}

	public UpdateType getUpdateType()
	{
		return updateType;
	}

	public ObjectType getObjectType()
	{
		return objectType;
	}

	public Metric getMetric()
	{
		return metric;
	}

	public Module getModule()
	{
		return module;
	}
}
