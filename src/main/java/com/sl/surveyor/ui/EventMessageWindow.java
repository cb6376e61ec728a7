/*
 * Shows a collection of EventMessage objects in a sizable listbox under a header label, one row
 * per message with its time, type and text. An OK button detaches the window. The constructor
 * builds everything, so the window only needs to be attached to a page.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.log.EventMessage;

import java.text.DateFormat;
import java.util.Collection;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * A closable window that lists messages (time, type and text) under a header line, for example
 * the messages of an import.
 */
public class EventMessageWindow extends Window
{
	private static final long serialVersionUID = 1L;

	public EventMessageWindow(String title, String header, Collection<EventMessage> messages)
	{
		super(title, "normal", true);
		setWidth("700px");
		setPosition("center");
		setSizable(true);

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setParent(this);
		new Label(header).setParent(vb);

		Listbox lb = new Listbox();
		lb.setHflex("1");
		// The visible rows follow the count but stay between 1 and 15: an empty collection still
		// shows one row, and 40 messages show 15 and scroll.
		lb.setRows(Math.min(Math.max(messages.size(), 1), 15));
		lb.setParent(vb);
		Listhead head = new Listhead();
		head.setSizable(true);
		head.setParent(lb);
		header(head, "Time", "150px");
		header(head, "Type", "60px");
		header(head, "Message", null);

		// Short date with medium time, in the default locale. A null time or type gives an empty
		// cell rather than an error.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		for (EventMessage em : messages)
		{
			Listitem li = new Listitem();
			// Each row keeps its EventMessage as value.
			li.setValue(em);
			li.setParent(lb);
			new Listcell(em.getTime() == null ? "" : df.format(em.getTime())).setParent(li);
			new Listcell(em.getType() == null ? "" : em.getType().toString()).setParent(li);
			Listcell text = new Listcell(em.getMessage());
			// The full text is repeated as the tooltip, so a message cut off by the column width
			// can still be read.
			text.setTooltiptext(em.getMessage());
			text.setParent(li);
		}

		new Separator().setParent(vb);
		Button okB = new Button("OK");
		okB.setParent(vb);
		okB.addEventListener("onClick", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				detach();
			}
		});
	}

	/**
	 * A null width leaves the column's width unset; the Message column uses this.
	 */
	private static void header(Listhead head, String label, String width)
	{
		Listheader lh = new Listheader(label);
		if (width != null)
		{
			lh.setWidth(width);
		}
		lh.setParent(head);
	}
}
