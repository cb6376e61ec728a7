/*
 * A date-range picker shown as an icon whose popup holds two date boxes and OK/Cancel buttons. OK
 * hands both dates to buildInterval; on null it shows an error and leaves the popup open,
 * otherwise it clears the error, closes the popup and posts the interval to this component's
 * listeners. setInterval lets a caller preload the boxes from an existing definition. The two
 * boxes are the only state, shared by setInterval and the OK handler.
 */
package com.sl.surveyor.ui.preview;

import com.sl.surveyor.data.Interval;
import com.sl.surveyor.interval.IntervalDefinition;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;

/**
 * A calendar icon that opens a popup for picking a custom date range (whole days). Choosing OK
 * posts "onChange" with a new IntervalDefinition of that range as its data.
 */
public class CalendarSelector extends Hbox
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used both for the date boxes and for the interval's name, so the name shows the days the
	 * same way the boxes do.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private final Datebox startDB;

	private final Datebox endDB;

	public CalendarSelector()
	{
		final Popup popup = new Popup();
		popup.setParent(this);

		Image icon = new Image("/images/cal.gif");
		icon.setTooltiptext("Choose a custom date range");
		icon.setStyle("cursor:pointer");
		icon.setPopup(popup);
		icon.setParent(this);

		Grid grid = new Grid();
		grid.setWidth("250px");
		grid.setParent(popup);
		Rows rows = new Rows();
		rows.setParent(grid);
		startDB = new Datebox();
		startDB.setFormat(DATE_FORMAT);
		endDB = new Datebox();
		endDB.setFormat(DATE_FORMAT);
		row(rows, "From:", startDB);
		row(rows, "To:", endDB);

		Hbox buttons = new Hbox();
		buttons.setParent(popup);
		final Label errorL = new Label();
		errorL.setStyle("color:red");
		Button okB = new Button("OK");
		okB.setParent(buttons);
		Button cancelB = new Button("Cancel");
		cancelB.setParent(buttons);
		errorL.setParent(popup);

		okB.addEventListener(Events.ON_CLICK, new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				IntervalDefinition ivl = buildInterval(startDB.getValue(), endDB.getValue());
				if (ivl == null)
				{
					errorL.setValue("Choose a start date that is not after the end date.");
					return;
				}
				errorL.setValue("");
				popup.close();
				// Posted rather than sent, so listeners run after this handler has finished.
				Events.postEvent(new Event(Events.ON_CHANGE, CalendarSelector.this, ivl));
			}
		});
		cancelB.addEventListener(Events.ON_CLICK, new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				errorL.setValue("");
				popup.close();
			}
		});
	}

	private static void row(Rows rows, String label, Datebox db)
	{
		Row row = new Row();
		row.setParent(rows);
		new Label(label).setParent(row);
		db.setParent(row);
	}

	/** Shows the range of the interval (as it would be built now) in the popup. */
	public void setInterval(IntervalDefinition def)
	{
		// Null and iterator definitions leave the boxes as they were.
		if (def == null || def.isIterator())
		{
			return;
		}
		// A null Interval also leaves the boxes unchanged.
		Interval ivl = def.buildInterval(null);
		if (ivl != null)
		{
			startDB.setValue(ivl.getStart());
			endDB.setValue(ivl.getEnd());
		}
	}

	/**
	 * The interval from the start of the first day to the end of the last day, named after the
	 * two days; null when a day is missing or the first is after the last.
	 */
	static IntervalDefinition buildInterval(Date first, Date last)
	{
		if (first == null || last == null)
		{
			return null;
		}
		Calendar start = Calendar.getInstance();
		start.setTime(first);
		// Both ends are truncated to midnight so only whole days are compared; the same day picked
		// twice gives a valid one-day range.
		truncate(start);
		Calendar end = Calendar.getInstance();
		end.setTime(last);
		truncate(end);
		if (start.after(end))
		{
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		String name = df.format(start.getTime()) + " to " + df.format(end.getTime());
		// The name is built before this step, so it still shows the chosen last day. Adding a day
		// and taking away one millisecond moves the end from day D at 00:00:00.000 to D at
		// 23:59:59.999.
		end.add(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.MILLISECOND, -1);
		return new IntervalDefinition(null, name, start.getTime(), end.getTime());
	}

	private static void truncate(Calendar c)
	{
		// HOUR_OF_DAY rather than HOUR, so afternoon times also go to midnight.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}
}
