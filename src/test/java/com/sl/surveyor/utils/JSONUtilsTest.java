/*
 * Checks JSONUtils conversions between json-simple objects and the data model: pretty printing,
 * intervals, object and metric lookup, tables and data results. Lookups go through DL, a dynamic
 * proxy of DataLayer that answers three methods from fixed constants. Any other DataLayer call
 * made by JSONUtils therefore fails the test with UnsupportedOperationException. Expected JSON is
 * compared as parsed JSONObjects, so key order and whitespace do not matter.
 */
package com.sl.surveyor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Unavailable;

class JSONUtilsTest
{
	private static final AnObject HOST = new AnObject("host1", ObjectType.SYSTEM);
	private static final Metric METRICS = new Metric("metrics");
	/**
	 * BUSY sits under cpu, which sits under the METRICS root; toMetric is expected to reach it by
	 * the path /cpu/busy.
	 */
	private static final Metric BUSY = new Metric("busy", new Metric("cpu", METRICS));

	/** a data layer with the standard types, one system and the metric /cpu/busy */
	private static final DataLayer DL = (DataLayer) Proxy.newProxyInstance(DataLayer.class.getClassLoader(),
			new Class<?>[] { DataLayer.class }, (proxy, method, args) -> {
				// Dispatch goes by method name only. getObject and getMetrics compare the type by
				// identity, so only the ObjectType.SYSTEM constant matches.
				switch (method.getName())
				{
					case "getObjectTypes":
						return ObjectType.SYSTEM.getRoot();
					case "getObject":
						return args[0] == ObjectType.SYSTEM && "host1".equals(args[1]) ? HOST : null;
					case "getMetrics":
						return args[0] == ObjectType.SYSTEM ? METRICS : null;
					default:
						throw new UnsupportedOperationException(method.getName());
				}
			});

	/**
	 * The result is cast, so every input passed here must be a JSON object.
	 */
	private static JSONObject parse(String json) throws Exception
	{
		return (JSONObject) new JSONParser().parse(json);
	}

	@Test
	void formatsJson() throws Exception
	{
		String formatted = JSONUtils.formatJsonStr("{\"a\":[1,{\"b\":\"x\"}],\"c\":{}}");
		// The expectation is two-space indentation with " : " between key and value. The formatted
		// string is also passed as the failure message.
		assertTrue(formatted.contains("\n  \"a\" : [\n    1,"), formatted);
		// Input that does not parse comes back unchanged rather than throwing.
		assertEquals("not {json", JSONUtils.formatJsonStr("not {json"));
	}

	@Test
	void intervals() throws Exception
	{
		// Start and end are epoch milliseconds, and createJsonFor must give back the same
		// start/end object.
		Interval ivl = JSONUtils.toInterval(parse("{\"start\": 1000, \"end\": 5000}"));
		assertEquals(new Date(1000), ivl.getStart());
		assertEquals(new Date(5000), ivl.getEnd());
		assertEquals(parse("{\"start\": 1000, \"end\": 5000}"), JSONUtils.createJsonFor(ivl));
		// A free-text string is refused, and so is an interval whose start lies after its end.
		assertThrows(IllegalArgumentException.class, () -> JSONUtils.toInterval("Yesterday"));
		assertThrows(IllegalArgumentException.class, () -> JSONUtils.toInterval(parse("{\"start\": 5000, \"end\": 1000}")));
	}

	@Test
	void objectsAndMetrics() throws Exception
	{
		// A bare string is taken as the name of a system. An object gives the type path and the
		// name.
		assertSame(HOST, JSONUtils.toAnObject("host1", DL));
		assertSame(HOST, JSONUtils.toAnObject(parse("{\"type\": \"/system\", \"name\": \"host1\"}"), DL));

		// An unknown name still yields an object rather than null: an Unavailable that keeps the
		// resolved type.
		AnObject missing = JSONUtils.toAnObject(parse("{\"type\": \"/system\", \"name\": \"nope\"}"), DL);
		assertTrue(missing instanceof Unavailable);
		assertEquals("system", missing.getType().getName());
		// An unknown type path also yields an Unavailable, and its type carries the path as given.
		AnObject badType = JSONUtils.toAnObject(parse("{\"type\": \"/nosuch\", \"name\": \"x\"}"), DL);
		assertTrue(badType instanceof Unavailable);
		assertEquals("/nosuch", badType.getType().getPath());
		// A number is neither a string nor an object, so it is refused.
		assertThrows(IllegalArgumentException.class, () -> JSONUtils.toAnObject(42L, DL));

		// The path works with or without a leading slash. An unknown metric or an unknown type
		// gives null instead of throwing.
		assertSame(BUSY, JSONUtils.toMetric("/cpu/busy", "/system", DL));
		assertSame(BUSY, JSONUtils.toMetric(parse("{\"path\": \"cpu/busy\"}"), "/system", DL));
		assertNull(JSONUtils.toMetric("/cpu/idle", "/system", DL));
		assertNull(JSONUtils.toMetric("/cpu/busy", "/nosuch", DL));
	}

	@Test
	void tablesRoundTrip() throws Exception
	{
		// There is one column per value type, Date included, so the round trip checks that each
		// column class survives JSON.
		TableData table = new TableData("clients");
		table.addColumn("Name", String.class);
		table.addColumn("Load", Double.class);
		table.addColumn("Count", Integer.class);
		table.addColumn("Enabled", Boolean.class);
		table.addColumn("Since", Date.class);
		table.addRow(Arrays.asList("a", 1.5, 3, true, new Date(1000)));
		table.addRow(Arrays.asList("b", null, 4, false, new Date(2000)));

		// The JSON is written to text and parsed again, so toTable sees json-simple's own types.
		// Count comes back from the parser as Long 3, which equals Integer 3 only if toTable
		// converts by column class.
		JSONObject json = parse(JSONUtils.createJsonFor(table).toJSONString());
		TableData back = JSONUtils.toTable(json, DL);
		assertEquals("clients", back.getName());
		assertEquals(5, back.getColumnCount());
		assertEquals(Date.class, back.getColumnClass(4));
		assertEquals(2, back.getRowCount());
		assertEquals(Arrays.asList("a", 1.5, 3, true, new Date(1000)), Arrays.asList(back.getCell(0, 0), back.getCell(0, 1),
				back.getCell(0, 2), back.getCell(0, 3), back.getCell(0, 4)));
		// The null Load cell stays null after the round trip.
		assertNull(back.getCell(1, 1));
	}

	@Test
	void dataResults() throws Exception
	{
		// The cast picks the Data overload; null data must give null, not an error.
		assertNull(JSONUtils.createJsonFor((com.sl.surveyor.data.Data) null));

		Series series = new Series("host1");
		series.setObject(HOST);
		series.addOrUpdate(new Date(1000), 2.5);
		SeriesArray array = new SeriesArray("all");
		array.add(series);
		// Each item carries a type name. A series' points become [time millis, value] pairs, here
		// [[1000, 2.5]].
		JSONObject json = JSONUtils.createJsonFor(array);
		assertEquals("SeriesArray", json.get("type"));
		JSONObject item = (JSONObject) ((JSONArray) json.get("items")).get(0);
		assertEquals("Series", item.get("type"));
		assertEquals("host1", ((JSONObject) item.get("object")).get("name"));
		assertEquals(parse("{\"d\": [[1000, 2.5]]}").get("d"), item.get("data"));
	}
}
