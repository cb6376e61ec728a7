package com.sl.surveyor.ui.module;

import java.util.ArrayList;
import java.util.Collection;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

import com.sl.surveyor.ui.NameConstraint;

/**
 * Asks for the name of a new module item and, when asked for, its data type. On OK the
 * attribute "name" holds the name as entered and "type" the chosen data class; neither is set on
 * cancel. The name must pass a {@link NameConstraint} and then the extra constraint, if any.
 */
public class NewItemWindow extends Window
{
	private static final long serialVersionUID = 1L;

	public NewItemWindow(String title, Collection<String> invalidNames, boolean askDataType)
	{
		this(title, invalidNames, askDataType, null, null, null, null);
	}

	public NewItemWindow(String title, Collection<String> invalidNames, boolean askDataType, Integer maxLength,
			Collection<String> invalidSubstrings)
	{
		this(title, invalidNames, askDataType, null, maxLength, invalidSubstrings, null);
	}

	public NewItemWindow(String title, Collection<String> invalidNames, boolean askDataType, String initialName,
			Integer maxLength, Collection<String> invalidSubstrings, final Constraint extraConstraint)
	{
		super(title, "normal", true);
		setWidth("350px");
		setPosition("center");

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setParent(this);
		new Label("Name:").setParent(vb);
		final Textbox nameTB = new Textbox(initialName);
		nameTB.setHflex("1");
		if (maxLength != null)
			nameTB.setMaxlength(maxLength);
		final NameConstraint names = new NameConstraint(invalidNames,
				invalidSubstrings == null ? null : new ArrayList<String>(invalidSubstrings), maxLength);
		nameTB.setConstraint(new Constraint()
		{
			@Override
			public void validate(Component comp, Object value) throws WrongValueException
			{
				names.validate(comp, value);
				if (extraConstraint != null)
					extraConstraint.validate(comp, value);
			}
		});
		nameTB.setParent(vb);

		final Listbox typeLB = askDataType ? ManageMetricsWindow.createMetricTypeListbox() : null;
		if (typeLB != null)
		{
			new Label("Data type:").setParent(vb);
			typeLB.setSelectedIndex(0);
			typeLB.setParent(vb);
		}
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
				// getValue runs the constraints: an invalid name is shown on the textbox and the
				// dialog stays open
				String name = nameTB.getValue();
				if (typeLB != null)
					setAttribute("type", typeLB.getSelectedItem().getValue());
				setAttribute("name", name);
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
		nameTB.setFocus(true);
	}
}
