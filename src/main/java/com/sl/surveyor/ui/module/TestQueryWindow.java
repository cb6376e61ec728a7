/*
 * A modal window for trying a SQL query on one datasource of a given module. The constructor lists
 * only datasources whose module is the very Module object passed in, selects the first, and
 * disables Run when there are none. Each Run click clears the result list and refills it with the
 * lines from run(). run is static and uses none of the window's state.
 */
package com.sl.surveyor.ui.module;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Vbox;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.WebApiDatasource;
import com.sl.surveyor.ui.SurveyorWindow;

/**
 * Runs a discovery query of a module against one of the module's datasources and lists what it
 * returns: the result rows for a SQL module, the discovery messages for a Web-API module.
 */
public class TestQueryWindow extends SurveyorWindow
{
	private static final long serialVersionUID = 1L;

	public TestQueryWindow(String title, Module m, final SqlQuery q, final ObjectType ot)
	{
		super(title, "normal", true);
		setWidth("700px");
		setSizable(true);
		setPosition("center");
		Vbox vb = new Vbox();
		vb.setHflex("true");
		vb.setParent(this);
		Hbox hb = new Hbox();
		hb.setParent(vb);
		new Label("Datasource:").setParent(hb);
		final Listbox dsLB = new Listbox();
		dsLB.setMold("select");
		dsLB.setParent(hb);
		// The module test is by identity, not equals.
		for (Datasource ds : App.getData().getDatasources().values())
			if (ds.getModule() == m)
				new Listitem(ds.getName(), ds).setParent(dsLB);
		if (dsLB.getItemCount() > 0)
			dsLB.setSelectedIndex(0);
		Button runB = new Button("Run");
		runB.setDisabled(dsLB.getItemCount() == 0);
		runB.setParent(hb);
		final Listbox resultLB = new Listbox();
		resultLB.setRows(15);
		resultLB.setHflex("true");
		resultLB.setParent(vb);
		runB.addEventListener("onClick", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				resultLB.getItems().clear();
				// The cast relies on each item's value being the Datasource set when the list was
				// filled.
				for (String line : run((Datasource) dsLB.getSelectedItem().getValue(), q, ot))
					new Listitem(line).setParent(resultLB);
			}
		});
	}

	/** What the query gives on the datasource, one line each; errors are lines too. */
	static List<String> run(Datasource ds, SqlQuery q, ObjectType ot) throws InterruptedException
	{
		List<String> ret = new ArrayList<String>();
		if (ds instanceof WebApiDatasource)
		{
			// Web-API datasources put their discovery output into this queue instead of returning
			// table data; the queue is read only after executeDiscoveryQuery returns, one line per
			// queued object.
			ConcurrentLinkedQueue<Object> messages = new ConcurrentLinkedQueue<Object>();
			((WebApiDatasource) ds).executeDiscoveryQuery(q, null, ot, messages);
			for (Object o : messages)
				ret.add(String.valueOf(o));
			return ret;
		}
		try
		{
			// Every other datasource must return a TableData. The first line is the column names
			// joined by " | ", then one line per row; columns id and name with a row of 7 and null
			// give "id | name" and "7 | null". Any other Data type throws ClassCastException,
			// which the catch below turns into an error line.
			Data d = ds.getSqlData(q.getSql(), null, null);
			TableData t = (TableData) d;
			ret.add(String.join(" | ", t.getColumnNames()));
			for (List<?> row : t)
			{
				List<String> cells = new ArrayList<String>();
				for (Object o : row)
					cells.add(String.valueOf(o));
				ret.add(String.join(" | ", cells));
			}
		}
		catch (RuntimeException e)
		{
			// Only runtime exceptions are caught; lines added before the failure stay, followed by
			// this one.
			ret.add("Error: " + e.getMessage());
		}
		return ret;
	}
}
