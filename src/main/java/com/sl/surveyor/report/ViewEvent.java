/*
 * Describes one change to a view for listeners. Rename and move are fixed at construction by the
 * constructor chosen, each passing one of oldName or oldCategory and null for the other, and
 * isRename and isMove test those fields. The other kinds are flags set after construction, and an
 * import is marked by setting the imported view list. Since every constructor goes through the
 * private one, an event can be a rename or a move but never both, while the flags combine freely.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.util.Pair;

import java.util.Collection;

/**
 * A change to a view. The source is whatever raised the event (a window, or null); listeners skip
 * the events they raised themselves. The flags say what kind of change it was.
 */
public class ViewEvent extends Event<Object>
{
	private final ViewInfo view;
	private final String oldName;
	private final ViewCategory oldCategory;
	private boolean create;
	private boolean delete;
	private boolean update;
	private boolean lock;
	private boolean statusChange;
	private boolean copy;
	private Collection<Pair<String, String>> importedViews;

	public ViewEvent(ViewInfo view, Object source)
	{
		// Neither a rename nor a move: both old values are null.
		this(view, source, null, null);
	}

	/**
	 * A rename from oldName.
	 */
	public ViewEvent(ViewInfo view, Object source, String oldName)
	{
		this(view, source, oldName, null);
	}

	/**
	 * A move out of oldCategory.
	 */
	public ViewEvent(ViewInfo view, Object source, ViewCategory oldCategory)
	{
		this(view, source, null, oldCategory);
	}

	private ViewEvent(ViewInfo view, Object source, String oldName, ViewCategory oldCategory)
	{
		super(source);
		this.view = view;
		this.oldName = oldName;
		this.oldCategory = oldCategory;
	}

	public ViewInfo getView()
	{
		return view;
	}

	public String getOldName()
	{
		return oldName;
	}

	public ViewCategory getOldCategory()
	{
		return oldCategory;
	}

	/**
	 * Derived from the field, so a rename constructor called with a null oldName gives an event
	 * that is not a rename.
	 */
	public boolean isRename()
	{
		return oldName != null;
	}

	public boolean isMove()
	{
		return oldCategory != null;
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

	public boolean isUpdate()
	{
		return update;
	}

	public void setUpdate(boolean update)
	{
		this.update = update;
	}

	public boolean isLock()
	{
		return lock;
	}

	public void setLock(boolean lock)
	{
		this.lock = lock;
	}

	public boolean isStatusChange()
	{
		return statusChange;
	}

	public void setStatusChange(boolean statusChange)
	{
		this.statusChange = statusChange;
	}

	public boolean isCopy()
	{
		return copy;
	}

	public void setCopy(boolean copy)
	{
		this.copy = copy;
	}

	/**
	 * An import of the given (category name, view name) pairs.
	 */
	public boolean isImport()
	{
		// Derived from the collection, so setImported(null) clears it, while an empty collection
		// still counts as an import.
		return importedViews != null;
	}

	public void setImported(Collection<Pair<String, String>> views)
	{
		this.importedViews = views;
	}

	public Collection<Pair<String, String>> getImportedViews()
	{
		return importedViews;
	}
}
