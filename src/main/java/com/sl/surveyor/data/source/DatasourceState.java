/*
 * Holds one datasource's discovery result as a serialisable snapshot. It keeps a map from type
 * path to a map of lower-case path to object, plus the data interval and the ordered summary-type
 * names. Every accessor synchronizes on the instance, and the copy constructor locks the source,
 * so a copy taken while another thread publishes never mixes two discoveries.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a datasource discovered: per object type its objects (keyed by lower-case path), the data
 * interval and the summary types. It is kept in the app home's cache/ folder so that a datasource
 * can connect again without rediscovering.
 */
public class DatasourceState implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Type path to the objects of the type. */
	private final Map<String, Map<String, AnObject>> objects = new HashMap<String, Map<String, AnObject>>();
	private Interval dataInterval;
	private Set<String> summaryTypes = new LinkedHashSet<String>();

	public DatasourceState()
	{
	}

	/** A copy holding the same objects in new maps. */
	public DatasourceState(DatasourceState other)
	{
		// Locking the source keeps the copy consistent; the inner maps are new, but the AnObject
		// instances are shared with the source.
		synchronized (other)
		{
			for (Map.Entry<String, Map<String, AnObject>> e : other.objects.entrySet())
			{
				objects.put(e.getKey(), new HashMap<String, AnObject>(e.getValue()));
			}
			dataInterval = other.dataInterval;
			summaryTypes = new LinkedHashSet<String>(other.summaryTypes);
		}
	}

	/** The objects of the type by lower-case path; null when the type was never discovered. */
	public synchronized Map<String, AnObject> getObjects(ObjectType type)
	{
		// Returns the stored map itself, not a copy.
		return objects.get(type.getPath());
	}

	/** Set the objects of the type; null forgets the type. */
	public synchronized void setObjects(ObjectType type, Map<String, AnObject> typeObjects)
	{
		if (typeObjects == null)
		{
			objects.remove(type.getPath());
		}
		else
		{
			objects.put(type.getPath(), typeObjects);
		}
	}

	/** The paths of the types the state knows. */
	public synchronized Set<String> getTypePaths()
	{
		return new LinkedHashSet<String>(objects.keySet());
	}

	public synchronized Interval getDataInterval()
	{
		return dataInterval;
	}

	public synchronized void setDataInterval(Interval dataInterval)
	{
		this.dataInterval = dataInterval;
	}

	public synchronized Set<String> getSummaryTypes()
	{
		// The view wraps the set held now; setSummaryTypes installs a new set, so an earlier view
		// keeps showing the old names.
		return Collections.unmodifiableSet(summaryTypes);
	}

	public synchronized void setSummaryTypes(Set<String> summaryTypes)
	{
		this.summaryTypes = summaryTypes == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(summaryTypes);
	}

	/** True when nothing was discovered: no objects of any type and no data interval. */
	public synchronized boolean isEmpty()
	{
		// A type present with an empty map does not count, e.g. {host: {}} with no interval is
		// still empty.
		for (Map<String, AnObject> m : objects.values())
		{
			if (!m.isEmpty())
			{
				return false;
			}
		}
		return dataInterval == null;
	}
}
