/*
 * Builds a small closable dialog with a multi-line message and an OK button; OK detaches it, and
 * nothing is handed back to the code that showed it.
 */
package com.sl.surveyor.ui;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Label;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * A closable window that shows a message and an OK button, for messages that must not block the
 * window that shows them.
 */
public class MessageWindow extends Window
{
	private static final long serialVersionUID = 1L;

	public MessageWindow(String title, String message)
	{
		// The true argument makes the window closable, so it has a close control besides OK.
		super(title, "normal", true);
		setWidth("400px");
		setPosition("center");

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setParent(this);
		Label l = new Label(message);
		// Multiline keeps the line breaks of the message.
		l.setMultiline(true);
		l.setParent(vb);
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
}
