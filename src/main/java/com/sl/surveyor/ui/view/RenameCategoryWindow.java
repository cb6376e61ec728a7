/*
 * Dialog for renaming a view category, built on the CreateViewWindow form. The text box always
 * shows the name of whichever category is selected, and check decides whether that category and
 * the entered name can be accepted.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.report.store.ViewCategory;
import java.util.Collection;
import java.util.Observer;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;

/**
 * Asks for the new name of a category (the given one is chosen first; without one the user picks
 * it). On OK the observer is handed a map with "category" (the chosen ViewCategory) and "text" (the
 * trimmed new name) and renames it; the name of another category is refused.
 */
public class RenameCategoryWindow extends CreateViewWindow
{
	private static final long serialVersionUID = 1L;

	private final Collection<ViewCategory> categories;

	public RenameCategoryWindow(ViewCategory category, Observer observer, Collection<ViewCategory> categories)
	{
		super("Rename Category", "New name:", category, observer, categories);
		// Kept here because check compares the new name against every category in this collection.
		this.categories = categories;
		showName();
		// Choosing another category in the list replaces whatever was typed with that category's
		// current name.
		catLB.addEventListener(Events.ON_SELECT, new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				showName();
			}
		});
	}

	private void showName()
	{
		ViewCategory vc = getCategory();
		textTB.setValue(vc == null ? "" : vc.getName());
	}

	@Override
	String check(ViewCategory vc, String name)
	{
		if (vc == null)
		{
			return "Choose a category.";
		}
		if (name.isEmpty())
		{
			return "Enter a name.";
		}
		for (ViewCategory other : categories)
		{
			// The identity comparison lets the chosen category keep its own name. The name test is
			// case-sensitive, so "Sales" is refused when another category is named "Sales", but
			// "sales" is not.
			if (other != vc && other.getName().equals(name))
			{
				return "A category named '" + name + "' already exists.";
			}
		}
		return null;
	}
}
