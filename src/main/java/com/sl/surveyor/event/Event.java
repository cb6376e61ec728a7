/*
 * Generic base event holding a fixed source; subclasses add their own data.
 */
package com.sl.surveyor.event;

import java.io.Serializable;

/**
 * Base of every application event thrown through {@link Events}. The source may be null.
 */
public class Event<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final T source;

	protected Event(T source)
	{
		this.source = source;
	}

	public T getSource()
	{
		return source;
	}

	@Override
	public String toString()
	{
		// For example, a SystemModeEvent with a null source prints "SystemModeEvent[source=null]".
		return getClass().getSimpleName() + "[source=" + source + "]";
	}
}
