/*
 * Composer of the new-datasource dialog: doAfterCompose builds one grid row per property of the
 * datasource type that has no preset value, choosing an Intbox, a select list or a Textbox by the
 * property's type, and create() reads those rows back. Properties with a preset value never reach
 * the grid; create copies them straight into the property map and then adds the grid values. Each
 * row keeps its PropertyDef as its value and its widget as second child, which is what create
 * relies on.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.functions.PropertyDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;

/**
 * The new-datasource dialog (manage_data_new.zul): a grid with one row per editable property of
 * the "datasource-type" argument, started from the property defaults. OK sets the attribute
 * "datasource" to the new (not yet added) datasource; "OK and Connect" also sets "connect".
 */
public class NewDatasourceWindow extends SurveyorForwardComposer
{
	private static final long serialVersionUID = 1L;

	private Rows rows;

	private DatasourceType type;

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);
		// The type comes in the "datasource-type" argument and is kept for create().
		type = (DatasourceType) arg.get("datasource-type");
		window.setTitle("New " + type.getModule().getFullName() + " Datasource");
		List<Listbox> optionLists = new ArrayList<Listbox>();
		for (String name : type.getPropertyNames())
		{
			PropertyDef pd = type.getProperty(name);
			if (pd.getPropertyValue() != null)
			{
				continue;
			}
			Row row = new Row();
			row.setValue(pd);
			row.setParent(rows);
			new Label(name).setParent(row);
			Object value = pd.getDefaultValue();
			Component widget;
			if (pd.getType() == PropertyDef.TYPE_INTEGER)
			{
				Intbox ib = new Intbox();
				// A default that is not a Number leaves the box empty.
				ib.setValue(value instanceof Number ? ((Number) value).intValue() : null);
				widget = ib;
			}
			else if (pd.getType() == PropertyDef.TYPE_OPTION || pd.getType() == PropertyDef.TYPE_TIME_ZONE)
			{
				Listbox lb = new Listbox();
				lb.setMold("select");
				Collection<?> options = pd.getType() == PropertyDef.TYPE_OPTION ? pd.getOptions()
						: new ArrayList<String>(Arrays.asList(TimeZone.getAvailableIDs()));
				if (pd.getType() == PropertyDef.TYPE_TIME_ZONE)
				{
					// The empty item lets no time zone be chosen; its label is "", which create
					// stores as the value.
					new Listitem("", null).setParent(lb);
				}
				for (Object o : options)
				{
					Listitem li = new Listitem(o.toString(),
							ZKUtils.parseOptions(type.getExtraAttributes(name, o.toString())));
					li.setParent(lb);
					if (o.equals(value))
					{
						li.setSelected(true);
					}
				}
				// When no option equals the default, the first item is selected: the empty item
				// for time zones, the first option otherwise.
				if (lb.getSelectedItem() == null)
				{
					lb.setSelectedIndex(0);
				}
				lb.addEventListener("onSelect", new EventListener<Event>()
				{
					@Override
					public void onEvent(Event event) throws Exception
					{
						// Each later change of the selection is handed on with the grid, the same
						// way as the initial pass after the loop.
						ZKUtils.reactToNewOptionPair(lb.getSelectedItem(), rows, false);
					}
				});
				optionLists.add(lb);
				widget = lb;
			}
			else
			{
				Textbox tb = new Textbox(value == null ? null : value.toString());
				if (pd.getType() == PropertyDef.TYPE_PASSWORD)
				{
					tb.setType("password");
				}
				if (name.equals("name"))
				{
					Set<String> names = new HashSet<String>();
					for (Datasource ds : App.getData().getDatasources().values())
					{
						names.add(ds.getName());
					}
					// The name must differ from the names of all existing datasources, compared
					// trimmed.
					tb.setConstraint(new NameConstraint(names, null, null));
				}
				else if (pd.isRequired())
				{
					tb.setConstraint("no empty:This is a required field");
				}
				widget = tb;
			}
			widget.setId(name);
			widget.setParent(row);
		}
		// the chosen options fill in their dependent values and disable what does not apply
		for (Listbox lb : optionLists)
		{
			// Runs only once all rows exist, so an option can reach rows built after its own.
			ZKUtils.reactToNewOptionPair(lb.getSelectedItem(), rows, false);
		}
	}

	public void onClick$okB(Event e) throws Exception
	{
		create(false);
	}

	public void onClick$okConnectB(Event e) throws Exception
	{
		create(true);
	}

	public void onClick$cancelB(Event e)
	{
		window.detach();
	}

	/** Reads the grid (getValue runs the fields' constraints) and hands back the new datasource. */
	private void create(boolean connect) throws Exception
	{
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		// Preset values go in first; grid rows cover only the other properties, so none of them is
		// overwritten.
		for (PropertyDef pd : type.getProperties().values())
		{
			if (pd.getPropertyValue() != null)
			{
				props.put(pd.getName(), pd.getPropertyValue());
			}
		}
		for (Component c : rows.getChildren())
		{
			PropertyDef pd = (PropertyDef) ((Row) c).getValue();
			// Child 0 is the name label, child 1 the widget added in doAfterCompose.
			Component widget = c.getChildren().get(1);
			Object value;
			if (widget instanceof Listbox)
			{
				// A select list gives the label of its chosen item, not the item's value.
				value = ((Listbox) widget).getSelectedItem().getLabel();
			}
			else if (widget instanceof Intbox)
			{
				// An empty Intbox gives null.
				value = ((Intbox) widget).getValue();
			}
			else
			{
				value = ((Textbox) widget).getValue();
			}
			// the name is checked trimmed (NameConstraint) and stored so
			props.put(pd.getName(), pd.getName().equals("name") ? value.toString().trim() : value);
		}
		window.setAttribute("datasource", type.createDatasource(null, props));
		if (connect)
		{
			window.setAttribute("connect", Boolean.TRUE);
		}
		window.detach();
	}
}
