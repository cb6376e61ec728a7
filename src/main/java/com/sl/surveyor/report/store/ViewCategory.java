/*
 * Holds a category's views and child categories. Changes to the view list synchronize on the list
 * itself, and getView scans a copy; getLiveViews and the child list are handed out without that
 * lock.
 */
package com.sl.surveyor.report.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A named group of views, possibly inside a parent category. Categories are compared by identity;
 * they sort by name.
 */
public class ViewCategory implements Comparable<ViewCategory>
{
	private Integer id;
	private String name;
	private boolean enabled = true;
	/**
	 * Set only through setParent; adding a child with add(ViewCategory) leaves the child's parent
	 * unset.
	 */
	private ViewCategory parent;
	private final List<ViewInfo> views = new ArrayList<ViewInfo>();
	private final List<ViewCategory> categories = new ArrayList<ViewCategory>();

	public ViewCategory()
	{
	}

	public ViewCategory(String name, boolean enabled)
	{
		this(null, name, enabled);
	}

	public ViewCategory(Integer id, String name, boolean enabled)
	{
		this.id = id;
		this.name = name;
		this.enabled = enabled;
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public ViewCategory getParent()
	{
		return parent;
	}

	public void setParent(ViewCategory parent)
	{
		this.parent = parent;
	}

	/**
	 * A snapshot of the views, safe to iterate while the category changes.
	 */
	public List<ViewInfo> getViews()
	{
		synchronized (views)
		{
			return new ArrayList<ViewInfo>(views);
		}
	}

	/**
	 * The backing list. Adding to it does not set the view's category.
	 */
	public Collection<ViewInfo> getLiveViews()
	{
		return views;
	}

	/**
	 * Adds the view unless it is already here, and makes this its category.
	 */
	public void add(ViewInfo vi)
	{
		synchronized (views)
		{
			boolean present = false;
			// Presence is tested with ==, so a different view object with the same name is still
			// added.
			for (ViewInfo v : views)
			{
				if (v == vi)
				{
					present = true;
					break;
				}
			}
			if (!present)
			{
				views.add(vi);
			}
		}
		// Runs outside the lock and also when the view was already present, so re-adding a view
		// resets its category to this one.
		vi.setCategory(this);
	}

	public void add(ViewCategory child)
	{
		// Children are not checked for duplicates.
		categories.add(child);
	}

	public Collection<ViewCategory> getCategories()
	{
		return categories;
	}

	/**
	 * The view with that name, or null.
	 */
	public ViewInfo getView(String name)
	{
		for (ViewInfo vi : getViews())
		{
			// A null name matches nothing.
			if (name != null && name.equals(vi.getName()))
			{
				return vi;
			}
		}
		return null;
	}

	/**
	 * Removes the first view with that name and returns it, or null. The view keeps its category.
	 */
	public ViewInfo remove(String name)
	{
		synchronized (views)
		{
			for (int i = 0; i < views.size(); i++)
			{
				ViewInfo vi = views.get(i);
				// Only the first match is removed; a second view with the same name stays.
				if (name != null && name.equals(vi.getName()))
				{
					return views.remove(i);
				}
			}
		}
		return null;
	}

	/**
	 * Renames the view called oldName; null if there is none.
	 */
	public ViewInfo renameView(String oldName, String newName)
	{
		ViewInfo vi = getView(oldName);
		if (vi != null)
		{
			vi.setName(newName);
			// Clearing makes getOriginalName return the new name; a plain setName could leave
			// oldName remembered.
			vi.clearOriginalName();
		}
		return vi;
	}

	/**
	 * Adds a new, loaded view that is not yet stored.
	 */
	public ViewInfo createUnsavedView(String name)
	{
		ViewInfo vi = new ViewInfo(name);
		add(vi);
		return vi;
	}

	/**
	 * By name, ignoring case first.
	 */
	@Override
	public int compareTo(ViewCategory o)
	{
		// For example "alpha" sorts before "Beta", and "Sales" before "sales", which tie when case
		// is ignored and are then ordered by char value. Both names must be non-null.
		int c = String.CASE_INSENSITIVE_ORDER.compare(name, o.name);
		return c != 0 ? c : name.compareTo(o.name);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
