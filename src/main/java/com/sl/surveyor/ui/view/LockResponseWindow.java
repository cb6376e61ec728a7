/*
 * Shows the lock holder the request's note, a reply box and three buttons. Each button builds the
 * same map, differing only in its label, closes the window and then calls the action handler. The
 * handler must be set with setActionHandler before any button is pressed. getRequestor gives the
 * handler the window that asked for the lock.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.App;
import com.sl.surveyor.report.store.ViewInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Shown to the holder of a view's edit lock when another window asks for it. Reject, Revert or
 * Save hands the action handler a map with "action" (that button's label), "message" (the note
 * typed) and "view" (the view as the view store holds it, with its category), then closes.
 */
public class LockResponseWindow extends Window
{
	private static final long serialVersionUID = 1L;

	private final Window requestor;

	private final Textbox messageTB = new Textbox();

	private Observer actionHandler;

	public LockResponseWindow(String title, String requestMessage, final ViewInfo view, Window from, Window to)
	{
		// not closable: the requester waits for one of the answers
		super(title, "normal", false);
		// from is the requesting window, kept for getRequestor.
		this.requestor = from;
		setWidth("400px");
		setPosition("center");

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setParent(this);
		// A missing or empty note adds no label.
		if (requestMessage != null && !requestMessage.isEmpty())
		{
			Label l = new Label(requestMessage);
			l.setMultiline(true);
			l.setParent(vb);
		}
		new Label("Reject the request, or revert or save your changes and hand the lock over. Reply:").setParent(vb);
		messageTB.setRows(3);
		messageTB.setHflex("1");
		messageTB.setParent(vb);
		new Separator().setParent(vb);
		Hbox buttons = new Hbox();
		buttons.setParent(vb);
		// The loop variable is final, so each listener keeps its own button label.
		for (final String action : new String[] { "Reject", "Revert", "Save" })
		{
			Button b = new Button(action);
			b.setParent(buttons);
			b.addEventListener("onClick", new EventListener<Event>()
			{
				@Override
				public void onEvent(Event event) throws Exception
				{
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("action", action);
					m.put("message", messageTB.getValue());
					// The view is looked up again by id when the button is pressed, so the handler
					// gets the store's current copy with its category.
					m.put("view", App.getViews().getViewWithCategory(view.getId().intValue()));
					// The window is detached before the handler runs, so it is gone even if the
					// handler throws.
					detach();
					actionHandler.update(null, m);
				}
			});
		}
	}

	public Window getRequestor()
	{
		return requestor;
	}

	public void setActionHandler(Observer handler)
	{
		this.actionHandler = handler;
	}
}
