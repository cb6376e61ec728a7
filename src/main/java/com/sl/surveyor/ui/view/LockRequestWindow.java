/*
 * Builds a closable window with a prompt, a three-line note box and Send and Cancel buttons. It
 * starts hidden, so the caller attaches it and then calls show. Send builds a REQUEST LockEvent
 * from the note and passes it to Events.throwOrderedEventAsynch, then closes without waiting for
 * an answer. Cancel closes without sending anything.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.store.ViewInfo;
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
 * Asks the user for a note to go with a request for a view's edit lock; Send throws a
 * {@link LockEvent} REQUEST from the requesting window to the window holding the lock.
 */
public class LockRequestWindow extends Window
{
	private static final long serialVersionUID = 1L;

	private final Textbox messageTB = new Textbox();

	public LockRequestWindow(String title, String prompt, final ViewInfo view, final Window from, final Window to)
	{
		super(title, "normal", true);
		setWidth("400px");
		setPosition("center");
		// Hidden until show is called.
		setVisible(false);

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setParent(this);
		new Label(prompt).setParent(vb);
		messageTB.setRows(3);
		messageTB.setHflex("1");
		messageTB.setParent(vb);
		new Separator().setParent(vb);
		Hbox buttons = new Hbox();
		buttons.setParent(vb);
		Button sendB = new Button("Send");
		sendB.setParent(buttons);
		Button cancelB = new Button("Cancel");
		cancelB.setParent(buttons);
		sendB.addEventListener("onClick", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				// The request carries the note as typed, untrimmed and possibly empty.
				Events.throwOrderedEventAsynch(LockEvent.getRequest(from, to, messageTB.getValue(), view));
				detach();
			}
		});
		cancelB.addEventListener("onClick", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				detach();
			}
		});
	}

	public void show()
	{
		setVisible(true);
		// Focus goes to the note box so the user can type at once.
		messageTB.setFocus(true);
	}
}
