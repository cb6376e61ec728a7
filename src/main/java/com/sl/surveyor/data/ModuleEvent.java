/*
 * Event about one module, carrying three independent flags that the sender sets after
 * construction. All three start false, and nothing stops more than one, or none, from being set,
 * so listeners test each flag on its own.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.Event;

/** A module was created, deleted or had its information (name, description, version...) changed. */
public class ModuleEvent extends Event<Module>
{
	private static final long serialVersionUID = 1L;

	private boolean create;
	private boolean delete;
	private boolean infoUpdated;

	public ModuleEvent(Module module)
	{
		super(module);
	}

	public boolean isCreate()
	{
		return create;
	}

	public void setCreate(boolean create)
	{
		this.create = create;
	}

	public boolean isDelete()
	{
		return delete;
	}

	public void setDelete(boolean delete)
	{
		this.delete = delete;
	}

	public boolean isInfoUpdated()
	{
		return infoUpdated;
	}

	public void setInfoUpdated(boolean infoUpdated)
	{
		this.infoUpdated = infoUpdated;
	}
}
