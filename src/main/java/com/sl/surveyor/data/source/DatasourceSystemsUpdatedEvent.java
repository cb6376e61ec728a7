/*
 * Carries per-type change sets for a datasource's published objects in three mutable maps. The
 * maps start empty and are filled after construction by the code that raises the event;
 * discoverStateChanges adds an entry for a type only when that list is non-empty.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the objects a datasource publishes change: per object type, the objects added,
 * updated (same path, other properties) and removed. The maps are never null.
 */
public class DatasourceSystemsUpdatedEvent extends DatasourceEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by type; the getters hand out these maps themselves so the creator can fill them.
	 */
	private final Map<ObjectType, Collection<AnObject>> systemsAdded = new HashMap<ObjectType, Collection<AnObject>>();
	private final Map<ObjectType, Collection<AnObject>> systemsUpdated = new HashMap<ObjectType, Collection<AnObject>>();
	private final Map<ObjectType, Collection<AnObject>> systemsRemoved = new HashMap<ObjectType, Collection<AnObject>>();

	public DatasourceSystemsUpdatedEvent(Datasource source)
	{
		super(source);
	}

	public Map<ObjectType, Collection<AnObject>> getSystemsAdded()
	{
		return systemsAdded;
	}

	public Map<ObjectType, Collection<AnObject>> getSystemsUpdated()
	{
		return systemsUpdated;
	}

	public Map<ObjectType, Collection<AnObject>> getSystemsRemoved()
	{
		return systemsRemoved;
	}
}
