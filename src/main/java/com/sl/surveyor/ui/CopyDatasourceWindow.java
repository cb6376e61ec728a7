package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;

/**
 * Asks for the name of a copy of a datasource, offering the first free "name (n)". OK sets the
 * attribute "datasource" to the new (not yet added) datasource, a copy of the source's properties
 * under the new name; Cancel sets nothing.
 */
public class CopyDatasourceWindow extends org.zkoss.zul.Window
{
	private static final long serialVersionUID = 1L;

	public CopyDatasourceWindow(final Datasource source)
	{
		super("Copy Datasource " + source.getName(), "normal", true);
		setWidth("350px");
		setPosition("center");

		Set<String> names = new HashSet<String>();
		for (Datasource d : App.getData().getDatasources().values())
		{
			names.add(d.getName());
		}
		int n = 1;
		while (names.contains(source.getName() + " (" + n + ")"))
		{
			n++;
		}

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setParent(this);
		new Label("Name of the copy:").setParent(vb);
		final Textbox nameTB = new Textbox(source.getName() + " (" + n + ")");
		nameTB.setHflex("1");
		nameTB.setConstraint(new NameConstraint(names, null, null));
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
				// getValue runs the constraint: a name in use keeps the dialog open
				String name = nameTB.getValue().trim();
				Map<String, Object> props = new HashMap<String, Object>(source.getProperties());
				props.put("name", name);
				setAttribute("datasource", source.getType().createDatasource(null, props));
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
