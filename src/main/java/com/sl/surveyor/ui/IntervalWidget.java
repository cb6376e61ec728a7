/*
 * Abstract date-range form. A subclass supplies success and cancel; the widget adds itself to the
 * parent, lays out two required Dateboxes in a grid and wires OK and Cancel to those callbacks. An
 * optional initial definition fills both boxes. Callers read the result through getInterval, which
 * wraps the two dates as an unnamed fixed definition.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.Interval;
import com.sl.surveyor.interval.IntervalDefinition;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Asks for a fixed interval: a start and an end date and time, inside the given parent (usually a
 * modal window). OK calls {@link #success()}, Cancel calls {@link #cancel()}; the interval entered
 * is then {@link #getInterval()}.
 */
public abstract class IntervalWidget extends Vbox
{
	private static final long serialVersionUID = 1L;

	/**
	 * A 24-hour clock with seconds; used for both boxes.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final Datebox startDB = new Datebox();
	private final Datebox endDB = new Datebox();

	public IntervalWidget(Component parent, IntervalDefinition initial)
	{
		setParent(parent);
		// A parent window gets a width only when it has none, so a width set by the caller is
		// kept.
		if (parent instanceof Window && ((Window) parent).getWidth() == null)
		{
			((Window) parent).setWidth("520px");
		}
		Grid grid = new Grid();
		grid.setParent(this);
		Columns cols = new Columns();
		cols.setParent(grid);
		// Narrow fixed label column; the second column holds the Dateboxes.
		new Column("", null, "80px").setParent(cols);
		new Column().setParent(cols);
		Rows rows = new Rows();
		rows.setParent(grid);
		addRow(rows, "Start:", startDB);
		addRow(rows, "End:", endDB);

		Hbox buttons = new Hbox();
		buttons.setParent(this);
		Button okB = new Button("OK");
		okB.setParent(buttons);
		okB.addEventListener("onClick", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				// getValue runs the "no empty" constraints, so an empty field keeps the dialog open
				startDB.getValue();
				endDB.getValue();
				success();
			}
		});
		Button cancelB = new Button("Cancel");
		cancelB.setParent(buttons);
		cancelB.addEventListener("onClick", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				cancel();
			}
		});
		// With no initial definition both boxes start empty, and OK stays blocked until both are
		// filled.
		if (initial != null)
		{
			setInterval(initial);
		}
	}

	private static void addRow(Rows rows, String label, Datebox db)
	{
		Row row = new Row();
		row.setParent(rows);
		new Label(label).setParent(row);
		// Each box gets the same format, width and constraint.
		db.setFormat(FORMAT);
		db.setWidth("220px");
		db.setConstraint("no empty");
		db.setParent(row);
	}

	/** Called when OK is pressed with both dates set. */
	public abstract void success();

	/** Called when Cancel is pressed. */
	public abstract void cancel();

	/** The interval entered, as a fixed definition. */
	public IntervalDefinition getInterval()
	{
		// An empty id and name make this an unnamed definition over the two entered dates. The
		// same no-empty check runs here when a box is empty.
		return new IntervalDefinition("", "", startDB.getValue(), endDB.getValue());
	}

	/** Show the interval that the definition gives now. */
	public void setInterval(IntervalDefinition def)
	{
		// The definition is built once with a null argument, and the start and end of the result
		// are copied into the boxes.
		Interval ivl = def.buildInterval(null);
		startDB.setValue(ivl.getStart());
		endDB.setValue(ivl.getEnd());
	}
}
