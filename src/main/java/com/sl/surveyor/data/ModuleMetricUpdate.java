/*
 * Immutable event about one metric of one object type. The UpdateType tells listeners which kind
 * of change happened, and the metric as it was before the change travels with the event when the
 * sender supplies it.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

/**
 * A metric of an object type changed: its definition, its implementation (queries), its support, or
 * (REBUILD) the metric support of the whole type must be rebuilt. The source and the metric may be
 * null.
 */
public class ModuleMetricUpdate extends Event<Object>
{
	private static final long serialVersionUID = 1L;

	public enum UpdateType
	{
		CREATE, CREATE_WITH_SUPPORT, DELETE, RENAME, DEFINITION_RELATED, IMPLEMENTATION_RELATED, SUPPORT_RELATED, REBUILD
	}

	private final UpdateType updateType;
	private final Metric metric;
	private final Metric oldMetric;
	private final ObjectType objectType;

	public ModuleMetricUpdate(UpdateType updateType, Object source, Metric metric, Metric oldMetric, ObjectType objectType)
	{
		super(source);
		this.updateType = updateType;
		this.metric = metric;
		this.oldMetric = oldMetric;
		this.objectType = objectType;
	}

	public ModuleMetricUpdate(UpdateType updateType, Object source, Metric metric, ObjectType objectType)
	{
		// Used for updates that have no previous state; getOldMetric then returns null.
		this(updateType, source, metric, null, objectType);
	}

	public UpdateType getUpdateType()
	{
		return updateType;
	}

	public Metric getMetric()
	{
		return metric;
	}

	/** The metric as it was before the change (for renames and definition changes), or null. */
	public Metric getOldMetric()
	{
		return oldMetric;
	}

	public ObjectType getObjectType()
	{
		return objectType;
	}
}
