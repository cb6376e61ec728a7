/*
 * Builds a labelled chooser from a header row, a warning label hidden until set, a filter textbox
 * and a select-mold listbox. setItems, setValue, setDefault and setFilter each store their part
 * and call render(), which rebuilds the whole list from the items, the default, the value and the
 * filter. Typing in the filter box replaces the filter and renders again at each keystroke. A pick
 * in the list updates value and posts "onSelect" again from the selector itself, with the value as
 * event data.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.AnObjectInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;

/**
 * Chooses one object or group from a list, under a label. A filter box above the list narrows it
 * by name (at most the filter's limit of items are listed); a default item, if any, is always
 * listed first, and the value is always listed. Posts "onSelect" when the user picks a value and
 * "onChange" when the user changes the filter.
 */
public class Selector extends Vbox
{
	private static final long serialVersionUID = 1L;

	private final Hbox header;

	private final Label warningL;

	private final Textbox filterTB;

	private final Listbox listbox;

	private SearchFilter filter;

	private AnObjectInterface defaultValue;

	private final List<AnObjectInterface> items = new ArrayList<AnObjectInterface>();

	private AnObjectInterface value;

	public Selector(Label label, SearchFilter filter, AnObjectInterface defaultValue, Component extraWidget, boolean filterVisible)
	{
		// A null filter becomes an empty one, which matches everything and has no limit.
		this.filter = filter != null ? filter : new SearchFilter("", false, false, null);
		this.defaultValue = defaultValue;
		setSpacing("2px");

		header = new Hbox();
		header.setAlign("center");
		header.setParent(this);
		if (label != null)
		{
			label.setParent(header);
		}
		if (extraWidget != null)
		{
			extraWidget.setParent(header);
		}

		warningL = new Label();
		warningL.setStyle("color:red; font-style:italic");
		warningL.setVisible(false);
		warningL.setParent(this);

		filterTB = new Textbox(this.filter.getFilterText());
		filterTB.setPlaceholder("Filter");
		filterTB.setHflex("1");
		filterTB.setVisible(filterVisible);
		filterTB.setParent(this);
		// ON_CHANGING fires while the user types, so the list follows each keystroke, not only
		// when the box loses focus.
		filterTB.addEventListener(Events.ON_CHANGING, new EventListener<InputEvent>()
		{
			@Override
			public void onEvent(InputEvent event) throws Exception
			{
				filterChanged(event.getValue());
			}
		});

		listbox = new Listbox();
		listbox.setMold("select");
		listbox.setHflex("1");
		listbox.setParent(this);
		listbox.addEventListener(Events.ON_SELECT, new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				Listitem li = listbox.getSelectedItem();
				// The disabled "more" item can still end up selected; rendering again restores the
				// selection of value, which is unchanged.
				if (li != null && li.isDisabled())
				{
					render();
					return;
				}
				value = li == null ? null : (AnObjectInterface) li.getValue();
				Events.postEvent(new Event(Events.ON_SELECT, Selector.this, value));
			}
		});
	}

	private void filterChanged(String text)
	{
		// A typed filter is always plain text (not a regex), case-insensitive, marked user
		// defined, and keeps the limit of the filter it replaces.
		filter = new SearchFilter(text, false, false, filter.getLimit(), true);
		render();
		Events.postEvent(new Event(Events.ON_CHANGE, this, filter));
	}

	/** Shows a warning under the label; null or empty hides it. */
	public void setWarning(String warning)
	{
		warningL.setValue(warning);
		warningL.setVisible(warning != null && !warning.isEmpty());
	}

	public void setFilter(SearchFilter filter)
	{
		this.filter = filter != null ? filter : new SearchFilter("", false, false, null);
		filterTB.setValue(this.filter.getFilterText());
		render();
	}

	public SearchFilter getFilter()
	{
		return filter;
	}

	/** The item always listed first; null for none. */
	public void setDefault(AnObjectInterface defaultValue)
	{
		this.defaultValue = defaultValue;
		render();
	}

	/** The items to choose from, listed by name. */
	public void setItems(Collection<? extends AnObjectInterface> newItems)
	{
		items.clear();
		// Null items are dropped; the rest are sorted by name in the tree order of
		// TreeNodeComparator.
		for (AnObjectInterface item : newItems)
		{
			if (item != null)
			{
				items.add(item);
			}
		}
		Collections.sort(items, new Comparator<AnObjectInterface>()
		{
			@Override
			public int compare(AnObjectInterface o1, AnObjectInterface o2)
			{
				return TreeNodeComparator.compareNames(o1.getName(), o2.getName());
			}
		});
		render();
	}

	/** Selects the value, adding it to the items when it is not one of them. */
	public void setValue(AnObjectInterface value)
	{
		this.value = value;
		// A value not among the items is appended after them, unsorted, so it can be listed; the
		// default is never added since render lists it separately.
		if (value != null && !value.equals(defaultValue) && !items.contains(value))
		{
			items.add(value);
		}
		render();
	}

	public AnObjectInterface getValue()
	{
		return value;
	}

	/** Adds a component (an icon, say) next to the label. */
	public void addWidget(Component c)
	{
		c.setParent(header);
	}

	public void setFilterEnabled(boolean enabled)
	{
		filterTB.setDisabled(!enabled);
	}

	private void render()
	{
		// The default comes first and is exempt from the filter and the limit; the value is exempt
		// too. Example: limit 2, items A, B, C, D all matching, value D: A and B are listed, C
		// counts as one more, D is listed anyway, and a disabled "(1 more - refine the filter)"
		// item closes the list.
		listbox.getItems().clear();
		boolean valueListed = false;
		if (defaultValue != null)
		{
			addItem(defaultValue);
			valueListed = defaultValue.equals(value);
		}
		Integer limit = filter.getLimit();
		int listed = 0;
		int more = 0;
		for (AnObjectInterface item : items)
		{
			// Skipped here because it was already listed first.
			if (item.equals(defaultValue))
			{
				continue;
			}
			boolean isValue = item.equals(value);
			if (!isValue && !filter.matches(item.getName()))
			{
				continue;
			}
			if (!isValue && limit != null && listed >= limit)
			{
				more++;
				continue;
			}
			addItem(item);
			listed++;
			valueListed |= isValue;
		}
		if (more > 0)
		{
			Listitem li = new Listitem("(" + more + " more - refine the filter)");
			li.setDisabled(true);
			li.setParent(listbox);
		}
		if (!valueListed)
		{
			// Reached when value is null or no longer among the items after setItems replaced
			// them, leaving nothing selected.
			listbox.setSelectedItem(null);
		}
	}

	private void addItem(AnObjectInterface item)
	{
		Listitem li = new Listitem(item.getName(), item);
		li.setParent(listbox);
		if (item.equals(value))
		{
			li.setSelected(true);
		}
	}
}
