/*
 * Carries one view category change to listeners. The category and the raising window are fixed at
 * construction, and the kind of change is set afterwards through independent flags; for a rename,
 * oldName can hold the previous name. Nothing ties the flags together, so several can be true at
 * once, or none.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.report.store.ViewCategory;

/**
 * A change to a view category. The source is the window that raised it.
 */
public class CategoryEvent extends Event<Object>
{
	private final ViewCategory category;
	private boolean create;
	private boolean delete;
	private boolean rename;
	private boolean statusChange;
	/**
	 * Set only through setOldName; unlike in ViewEvent, isRename is its own flag and does not
	 * depend on this field.
	 */
	private String oldName;

	public CategoryEvent(ViewCategory category, Object source)
	{
		super(source);
		this.category = category;
	}

	public ViewCategory getCategory()
	{
		return category;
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

	public boolean isRename()
	{
		return rename;
	}

	public void setRename(boolean rename)
	{
		this.rename = rename;
	}

	public String getOldName()
	{
		return oldName;
	}

	public void setOldName(String oldName)
	{
		this.oldName = oldName;
	}

	public boolean isStatusChange()
	{
		return statusChange;
	}

	public void setStatusChange(boolean statusChange)
	{
		this.statusChange = statusChange;
	}
}
