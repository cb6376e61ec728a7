/*
 * Exercises the data value types a view can produce: series with their statistics, arrays of
 * series turned into tables and groupings, and tables edited and joined. It also covers HTML
 * fragments, category data, mixed arrays, time intervals and report dates. Each test builds its
 * values directly, and dates come from day(d), so results do not depend on the current date.
 */
package com.sl.surveyor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DataValuesTest
{
	/**
	 * Midnight UTC d days after the epoch, so day(0) is 1 January 1970.
	 */
	private static Date day(int d)
	{
		return new Date(d * 86_400_000L);
	}

	/**
	 * The value at index i goes to day(i), so the points fall on days next to each other.
	 */
	private static Series series(String name, double... values)
	{
		Series s = new Series(name);
		for (int i = 0; i < values.length; i++)
		{
			s.leftShift(new DataPoint(day(i), values[i]));
		}
		return s;
	}

	@Test
	void seriesStatisticsAndValueMaps()
	{
		// The NaN point is counted (count 4) but left out of the values: avg = (4 + 2 + 9) / 3 =
		// 5, sum 15, max 9. getValueMap() drops NaN (size 3), while getValueMap(false) keeps it
		// (size 4).
		Series s = series("cpu", 4, Double.NaN, 2, 9);
		assertEquals(4, s.getCount());
		assertEquals(5.0, s.getAvg(), 1e-9);
		assertEquals(9.0, s.getMax(), 1e-9);
		assertEquals(15.0, s.getSum(), 1e-9);
		assertEquals(1, s.getSlope());
		assertEquals(3, s.getValueMap().size());
		assertEquals(4, s.getValueMap(false).size());

		// Day 3 already has a point, so 0 replaces the 9; after day 1 is removed, 3 points remain:
		// 4, 2 and 0.
		s.leftShift(new DataPoint(day(3), 0));
		s.remove(day(1));
		assertEquals(3, s.size());
		assertEquals(-1, s.getSlope());
		assertEquals(0.0, s.getLast().getValue(), 1e-9);
		assertEquals(day(0), s.getFirst().getDate());

		// Points put straight into the XYSeries count after updateStats.
		s.getValues().add(day(9).getTime(), 30.0);
		// Points added straight to the XYSeries do not change the statistics until updateStats
		// runs, and only then is the max 30.
		s.updateStats();
		assertEquals(30.0, s.getMax(), 1e-9);

		Series copy = s.copy();
		// The copy's change at day 0 leaves the original's 4.0 as it was.
		copy.addOrUpdate(day(0), 100.0);
		assertEquals(4.0, s.getAt(0).getValue(), 1e-9);
		assertFalse(new Series("empty").hasData());
		// A series whose only value is NaN counts as empty.
		assertTrue(series("nan", Double.NaN).isEmpty());
	}

	@Test
	void seriesArraysBecomeTablesAndGroups()
	{
		Series a = series("a", 1, 2);
		Series b = series("b", 5);
		a.setProperty("site", "east");
		SeriesArray sa = new SeriesArray("sa", new Series[] { a, b });
		assertSame(b, sa.getAt("b"));
		assertSame(a, sa.getSeries("a", true));
		// With true, a missing series is created, added to the array and returned, so the count
		// becomes 3.
		Series c = sa.getSeries("c", true);
		assertEquals(3, sa.getCount());
		assertTrue(c.isEmpty());

		// There is a time column and one column per series, and a row for each distinct date: a
		// has days 0 and 1, b only day 0, and c none. That gives 2 rows, with null for b on day 1.
		TableData t = sa.toTable(false, null);
		assertEquals(Arrays.asList("time", "a", "b", "c"), t.getColumnNames());
		assertEquals(2, t.getRowCount());
		assertEquals(5.0, t.getCell(0, "b"));
		assertNull(t.getCell(1, "b"));

		// Day-of-year in UTC turns day(0) into 1 and day(1) into 2, which become the column names
		// of the transposed table.
		SimpleDateFormat dayOfYear = new SimpleDateFormat("D");
		dayOfYear.setTimeZone(TimeZone.getTimeZone("UTC"));
		// With true, each series becomes a row, with its name first and one column per formatted
		// date; row a holds 2.0 under column 2.
		TableData tt = sa.toTable(true, dayOfYear);
		assertEquals(Arrays.asList("name", "1", "2"), tt.getColumnNames());
		assertEquals("a", tt.getCell(0, 0));
		assertEquals(2.0, tt.getCell(0, 2));

		// a has site east, and b and c have no site, so they fall under UNKNOWN_KEY. Asking for an
		// unknown key such as west gives an empty group, not null.
		Grouping g = sa.groupBy("site");
		assertEquals(Arrays.asList("east", SeriesArray.UNKNOWN_KEY), new ArrayList<Object>(g.getKeys()));
		assertEquals(Arrays.asList(a), g.get("east").getItems());
		assertEquals(3, g.getItems().size());
		assertTrue(g.get("west").getItems().isEmpty());
		assertEquals(new Interval(day(0), day(1)), sa.getDataInterval());

		MultiSeriesArray msa = new MultiSeriesArray("m");
		// leftShift returns the array, so the calls chain; collapsing flattens the two inner
		// arrays into one SeriesArray of 3 + 1 = 4 series.
		msa.leftShift(sa).leftShift(new SeriesArray("other", new Series[] { series("d", 1) }));
		Data flat = msa.collapseContents();
		assertTrue(flat instanceof SeriesArray);
		assertEquals(4, ((SeriesArray) flat).getCount());
		assertSame(sa, msa.getBy("sa"));
		assertTrue(msa.newInstance() instanceof MultiSeriesArray);
	}

	@Test
	void tablesEditColumnsRowsAndOrder()
	{
		TableData t = new TableData("t");
		t.addColumn("Name", String.class);
		t.addColumn("v", Double.class);
		t.addRow(Arrays.asList("x", 3.0));
		t.addRow(Arrays.asList("y", 1.0));
		t.addRow(Arrays.asList("z", 3.0));
		// Column names are matched without regard to case, and a missing name gives -1.
		assertEquals(1, t.getColumnNum("V"));
		assertEquals(-1, t.getColumnNum("w"));

		// The new column goes in at index 0, and each existing row gets host as its value.
		t.addColumn("System", String.class, 0, "host");
		assertEquals("host", t.getCell(2, 0));
		// An index of -1 moves the column to the end.
		t.moveColumn(0, -1);
		assertEquals(Arrays.asList("Name", "v", "System"), t.getColumnNames());
		assertEquals("host", t.getCell(0, "system"));

		// Column numbers here start at 1: column 2 (v) descending, then column 1 (Name)
		// descending. x and z tie on 3.0, and z comes first by name, then y at 1.0.
		t.sort("2D,1D");
		assertEquals(Arrays.asList("z", "x", "y"), Arrays.asList(t.getCell(0, 0), t.getCell(1, 0), t.getCell(2, 0)));
		// 7 = 3 + 1 + 3, the sum of the numeric cells; the text cells add nothing.
		assertEquals(7.0, t.getSum(), 1e-9);

		// A row taken before the rename still finds the column under its new name, in any case.
		TableRow row = (TableRow) t.iterator().next();
		t.renameColumn("v", "value");
		assertEquals(3.0, row.getAt("VALUE"));
		assertEquals(0, t.getCellWithDefault(0, "missing", 0));

		// With true the copy keeps its own rows, so removing rows from t leaves the copy with 3.
		TableData copy = new TableData(t, true);
		// An end of -1 means the last row, so rows 1 to 2 go and 1 row is left.
		t.removeRows(1, -1);
		assertEquals(1, t.getRowCount());
		assertEquals(3, copy.getRowCount());
		copy.removeColumn("Name");
		// The copy's first row after the sort was z; without Name it reads 3.0, host.
		assertEquals(Arrays.asList(3.0, "host"), copy.getRow(0));

		// An array of tables concatenates rows, matching columns by name.
		TableData other = new TableData("o");
		other.addColumn("value", Double.class);
		other.addColumn("extra", String.class);
		other.addRow(Arrays.asList(9.0, "e"));
		TableArray ta = new TableArray("ta");
		ta.addItem(copy);
		ta.addItem(other);
		// Columns are merged in order of first appearance: value and System from the copy, then
		// extra. The row from other gets null in System.
		TableData all = ta.toTable();
		assertEquals(Arrays.asList("value", "System", "extra"), all.getColumnNames());
		assertEquals(4, all.getRowCount());
		List<Object> last = all.getRow(3);
		assertEquals(Arrays.asList(9.0, null, "e"), last);
	}

	@Test
	void htmlAndOtherValues()
	{
		// The arguments after the two nulls are the head and the body. getText holds the whole
		// document, and setting new text parses both sections again.
		Html h = new Html("r", null, null, "<style/>", "body");
		h.setText(h.getText().replace(">body<", ">new body<"));
		assertEquals("<style/>", h.getHeadSection());
		assertEquals("new body", h.getBodySection());
		assertSame(h, h.getData());

		HtmlArray ha = new HtmlArray("ha");
		ha.addItem(new Html("1", null, null, "<a/>", "one"));
		ha.addItem(new Html("2", null, null, "<b/>", "two"));
		// Bodies are joined with SEPARATOR, and setHTMLSeparator(false) joins them directly; heads
		// are always joined without anything between them.
		assertEquals("one" + HtmlArray.SEPARATOR + "two", ha.toHtml().getBodySection());
		ha.setHTMLSeparator(false);
		assertEquals("onetwo", ha.toHtml().getBodySection());
		assertEquals("<a/><b/>", ha.toHtml().getHeadSection());

		CategoryData cd = new CategoryData("c");
		cd.add(1.0, "r1", "c1");
		cd.add(2.0, "r1", "c2");
		// With true, the first column is named after the data, followed by one column per row key
		// (r1). The value for c2, 2.0, is in row 1.
		TableData ct = cd.toTable(true);
		assertEquals(Arrays.asList("c", "r1"), ct.getColumnNames());
		assertEquals(2.0, ct.getCell(1, "r1"));

		NumberData n = new NumberData("n");
		n.setNumber(4.5);

		Array mixed = new Array("mixed");
		mixed.addItem(n);
		mixed.addItem(new Text("t"));
		// Items of different types make the array's item type Data.
		assertSame(Data.class, mixed.getItemType());
		// The Text with no content is removed and the number is kept, and one item still does not
		// collapse the array.
		mixed.removeEmpties();
		assertEquals(1, mixed.size());
		assertSame(mixed, mixed.collapseContents());
	}

	@Test
	void intervalsAndReportDates()
	{
		// The end is day 1 plus 5 h 59 s, which gives 24 + 5 = 29 whole hours; the extra 59
		// seconds are dropped.
		Interval a = new Interval(day(0), new Date(day(1).getTime() + 3_600_000L * 5 + 59_000L));
		assertEquals(29, a.getHours());
		Interval b = new Interval(day(1), day(3));
		// The overlap runs from day 1 to a's end; intervals that do not touch give null.
		assertEquals(new Interval(day(1), a.getEnd()), a.intersection(b));
		assertNull(new Interval(day(0), day(1)).intersection(new Interval(day(2), day(3))));
		assertEquals(new Interval(day(1), day(3)).hashCode(), b.hashCode());
		// A named interval with no dates is not equal to an interval with dates.
		assertFalse(new Interval("latest", "Most Recent", null, null).equals(b));

		// The old Date constructor counts years from 1900 and months from 0, so this is 29
		// February 2020, 13:05 local time.
		Date d = new Date(120, 1, 29, 13, 5);
		assertEquals("20200229", new ReportDate(d).toString());
		assertEquals("2020-02", new ReportDate(d).format("yyyy-MM"));
		// A range prints its start and end days joined by " - ".
		assertEquals("20200229 - 20200301", new ReportDateRange(d, new Date(120, 2, 1)).toString());
	}
}
