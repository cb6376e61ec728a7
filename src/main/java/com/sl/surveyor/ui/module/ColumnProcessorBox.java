/*
 * Builds a grid editor whose rows each hold a column name, a regular expression and a replacement
 * text. It converts between those rows and a map from column to ordered expression-to-replacement
 * patterns. setMappings loads the rows and clears the changed flag. The add, remove and
 * text-change listeners set that flag, and getMappings reads the rows back in order.
 */
package com.sl.surveyor.ui.module;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;

/**
 * Edits a query's column processors: for a result column, each regular expression found in its
 * value is replaced with a literal text. One row per column, expression and replacement; the
 * mappings take the form {@link com.sl.surveyor.data.source.SqlQuery#getProcessors()} holds.
 */
public class ColumnProcessorBox extends Vbox
{
	private static final long serialVersionUID = 1L;

	private final Rows rows = new Rows();

	/**
	 * Set by any edit made through the grid and cleared by setMappings; callers may also reset it
	 * with setChanged.
	 */
	private boolean changed;

	public ColumnProcessorBox()
	{
		setHflex("true");
		Grid grid = new Grid();
		grid.setHflex("true");
		grid.setParent(this);
		Columns cols = new Columns();
		cols.setParent(grid);
		new Column("Processed column").setParent(cols);
		new Column("Regular expression").setParent(cols);
		new Column("Replace with").setParent(cols);
		// Unlabelled narrow column for each row's Remove button.
		Column c = new Column();
		c.setWidth("80px");
		c.setParent(cols);
		rows.setParent(grid);
		Button addB = new Button("Add Processor");
		addB.setParent(this);
		addB.addEventListener("onClick", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event)
			{
				addRow("", "", "");
				changed = true;
			}
		});
	}

	private void addRow(String column, String regex, String with)
	{
		final Row row = new Row();
		row.setParent(rows);
		EventListener<Event> onChange = new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event)
			{
				changed = true;
			}
		};
		// The textboxes become children 0, 1 and 2 in this order, the indices getMappings reads
		// them back by; the Remove button is child 3.
		for (String s : new String[] { column, regex, with })
		{
			Textbox tb = new Textbox(s);
			tb.setHflex("true");
			tb.addEventListener("onChange", onChange);
			tb.setParent(row);
		}
		Button delB = new Button("Remove");
		delB.setParent(row);
		delB.addEventListener("onClick", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event)
			{
				row.detach();
				changed = true;
			}
		});
	}

	public void setMappings(Map<String, LinkedHashMap<Pattern, Pattern>> mappings)
	{
		rows.getChildren().clear();
		if (mappings != null)
			for (Map.Entry<String, LinkedHashMap<Pattern, Pattern>> e : mappings.entrySet())
				for (Map.Entry<Pattern, Pattern> p : e.getValue().entrySet())
					addRow(e.getKey(), p.getKey().pattern(), p.getValue().pattern());
		// Loading rows is not an edit, so the flag is cleared after addRow has run.
		changed = false;
	}

	/**
	 * The mappings as edited; rows without a column or an expression are left out. An invalid
	 * expression throws a PatternSyntaxException.
	 */
	public Map<String, LinkedHashMap<Pattern, Pattern>> getMappings()
	{
		Map<String, LinkedHashMap<Pattern, Pattern>> ret = new LinkedHashMap<String, LinkedHashMap<Pattern, Pattern>>();
		for (Component r : rows.getChildren())
		{
			// Only the column name is trimmed; the expression and the replacement are kept as
			// typed, spaces included.
			String column = ((Textbox) r.getChildren().get(0)).getValue().trim();
			String regex = ((Textbox) r.getChildren().get(1)).getValue();
			String with = ((Textbox) r.getChildren().get(2)).getValue();
			if (column.isEmpty() || regex.isEmpty())
				continue;
			// Rows with the same column merge into one map in row order. For example, rows (price,
			// \$, "USD ") and (price, ",", ".") give price → {\$ → "USD ", "," → "."}.
			LinkedHashMap<Pattern, Pattern> m = ret.get(column);
			if (m == null)
				ret.put(column, m = new LinkedHashMap<Pattern, Pattern>());
			// The replacement is compiled LITERAL, so its text is never read as regex syntax.
			// Pattern uses identity equality, so the same expression entered twice for one column
			// gives two entries, not one.
			m.put(Pattern.compile(regex), Pattern.compile(with, Pattern.LITERAL));
		}
		return ret;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}
}
