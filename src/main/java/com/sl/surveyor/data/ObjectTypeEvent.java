package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

/** An object type was created, changed, renamed or deleted. The source is whoever made the change. */
public class ObjectTypeEvent extends Event<Object>
{
	private static final long serialVersionUID = 1L;

	public enum UpdateType
	{
		CREATE, UPDATED, RENAME, DELETE
	}

	private final UpdateType updateType;
	private final ObjectType objectType;
	private String oldName;

	public ObjectTypeEvent(UpdateType updateType, Object source, ObjectType objectType)
	{
		super(source);
		this.updateType = updateType;
		this.objectType = objectType;
	}

	/** The event for a type that was renamed from oldName. */
	public static ObjectTypeEvent getRenameEvent(ObjectType objectType, Object source, String oldName)
	{
		ObjectTypeEvent ret = new ObjectTypeEvent(UpdateType.RENAME, source, objectType);
		ret.oldName = oldName;
		return ret;
	}

	public UpdateType getUpdateType()
	{
		return updateType;
	}

	public ObjectType getObjectType()
	{
		return objectType;
	}

	/** The name before a rename; null for the other kinds of update. */
	public String getOldName()
	{
		return oldName;
	}
}
