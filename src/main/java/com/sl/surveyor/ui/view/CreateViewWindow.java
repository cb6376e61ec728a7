/*
 * Builds a modal-style dialog with a category list in select mold and a name box. OK and Enter go
 * to one listener, Cancel and Escape to another. The OK listener trims the name and asks check
 * about it. On an error it marks the name box and stays open; otherwise it hands the result to the
 * observer and closes. The list and the box are package-visible fields, and the longer constructor
 * takes the title and label text.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.report.store.ViewCategory;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Asks for the name of a new view and the category it goes in (the given category is chosen
 * first). On OK the observer is handed a map with "category" (the chosen ViewCategory) and "text"
 * (the trimmed name) and makes the view; a name that the category already holds is refused.
 */
public class CreateViewWindow extends Window
{
	private static final long serialVersionUID = 1L;

	final Listbox catLB = new Listbox();

	final Textbox textTB = new Textbox();

	private final Observer observer;

	public CreateViewWindow(ViewCategory category, Observer observer, Collection<ViewCategory> categories)
	{
		this("New View", "View name:", category, observer, categories);
	}

	CreateViewWindow(String title, String label, ViewCategory category, Observer observer,
			Collection<ViewCategory> categories)
	{
		super(title, "normal", true);
		this.observer = observer;
		setWidth("350px");
		setPosition("center");

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setParent(this);
		new Label("Category:").setParent(vb);
		catLB.setMold("select");
		catLB.setHflex("1");
		catLB.setParent(vb);
		for (ViewCategory vc : categories)
		{
			Listitem li = new Listitem(vc.getName(), vc);
			li.setParent(catLB);
			// Categories are matched by identity, so the given category starts selected only if it
			// is one of the objects in categories.
			li.setSelected(vc == category);
		}
		// With no match the first category starts selected; an empty collection leaves nothing
		// selected, which check then reports.
		if (catLB.getSelectedItem() == null && catLB.getItemCount() > 0)
		{
			catLB.setSelectedIndex(0);
		}
		new Label(label).setParent(vb);
		textTB.setId("textTB");
		textTB.setHflex("1");
		textTB.setParent(vb);
		new Separator().setParent(vb);

		Hbox buttons = new Hbox();
		buttons.setParent(vb);
		Button okB = new Button("OK");
		okB.setParent(buttons);
		Button cancelB = new Button("Cancel");
		cancelB.setParent(buttons);
		EventListener<Event> ok = new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				String name = textTB.getValue().trim();
				ViewCategory vc = getCategory();
				String error = check(vc, name);
				if (error != null)
				{
					// WrongValueException shows the message at the name box and ends the listener
					// before the observer is told, so the window stays open for another try.
					throw new WrongValueException(textTB, error);
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("category", vc);
				map.put("text", name);
				// The observer is called before detach, so if it throws, the window stays open.
				CreateViewWindow.this.observer.update(null, map);
				detach();
			}
		};
		EventListener<Event> cancel = new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				detach();
			}
		};
		okB.addEventListener("onClick", ok);
		addEventListener("onOK", ok);
		cancelB.addEventListener("onClick", cancel);
		addEventListener("onCancel", cancel);
	}

	ViewCategory getCategory()
	{
		Listitem li = catLB.getSelectedItem();
		return li == null ? null : (ViewCategory) li.getValue();
	}

	/**
	 * @return why the name cannot be used in the category, or null when it can
	 */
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
		// The trimmed name is looked up with the category's own getView; a hit gives a message
		// naming both the category and the view.
		return vc.getView(name) == null ? null : "'" + vc.getName() + "' already has a view named '" + name + "'.";
	}
}
