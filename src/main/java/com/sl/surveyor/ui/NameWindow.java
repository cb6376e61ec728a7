/*
 * Builds a dialog with a name textbox guarded by a NameConstraint, and OK and Cancel buttons. Both
 * OK paths, the button and the window's onOK key event, share one listener that reads the checked
 * value and hands it to nameChosen, which subclasses override to store their own result. Both
 * Cancel paths only detach, so the attribute stays unset.
 */
package com.sl.surveyor.ui;

import java.util.ArrayList;
import java.util.Collection;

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
 * Asks for a name. The "name" attribute is set, to the name entered, trimmed, only when a valid name is
 * confirmed with OK; the name must pass a {@link NameConstraint}.
 */
public class NameWindow extends Window
{
	private static final long serialVersionUID = 1L;

	protected final Textbox nameTB;

	public NameWindow(String title, Collection<String> invalidNames)
	{
		this(title, invalidNames, null, null, null);
	}

	public NameWindow(String title, Collection<String> invalidNames, String initialName, Integer maxLength,
			Collection<String> invalidSubstrings)
	{
		super(title, "normal", true);
		setWidth("350px");
		setPosition("center");

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setParent(this);
		new Label("Name:").setParent(vb);
		nameTB = new Textbox(initialName);
		nameTB.setHflex("1");
		if (maxLength != null)
		{
			// Setmaxlength stops the textbox from taking longer input; the constraint also checks
			// the trimmed length.
			nameTB.setMaxlength(maxLength);
		}
		// The substrings are copied into a list because NameConstraint takes a List.
		nameTB.setConstraint(new NameConstraint(invalidNames, invalidSubstrings == null ? null
				: new ArrayList<String>(invalidSubstrings), maxLength));
		nameTB.setParent(vb);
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
				// getValue runs the constraint: an invalid name is shown on the textbox and the
				// dialog stays open
				nameChosen(nameTB.getValue().trim());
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
		// onOK and onCancel are the Enter and Escape key events of the window, so the keys act
		// like the buttons.
		addEventListener("onOK", ok);
		cancelB.addEventListener("onClick", cancel);
		addEventListener("onCancel", cancel);
		// Focus starts in the name box so the user can type at once.
		nameTB.setFocus(true);
	}

	/** Sets the "name" attribute; a subclass sets its own result. */
	protected void nameChosen(String name) throws Exception
	{
		setAttribute("name", name);
	}
}
