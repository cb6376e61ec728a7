/*
 * Converts between the data model and json-simple values in both directions, and has no state of
 * its own. toInterval, toAnObject, toMetric and toTable read parsed JSON and resolve objects and
 * metrics through a DataLayer. The createJsonFor overloads build JSONObject trees for intervals,
 * data results, type, platform and metric trees, and datasources. Table columns carry a type name
 * that the writer picks in toColumnType and the reader maps back in toColumnClass, so a written
 * table reads back with matching columns, except that Float and Short columns return as Double and
 * Integer. formatJsonStr separately pretty-prints JSON text.
 */
package com.sl.surveyor.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.XYSeries;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.NumberData;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.data.UnavailableObjectType;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.functions.PropertyDef;

/**
 * Conversions between the data model and the JSON of the data service (json-simple).
 * <p>
 * Formats:
 * <ul>
 * <li>interval: {"start": millis, "end": millis}</li>
 * <li>object: {"type": "/type/path", "name": "..."}, or just the name of a system</li>
 * <li>metric: {"path": "/metric/path"}, or just the path</li>
 * <li>table: {"name", "type": "TableData", "columns": [{"name", "type": "String|Double|Integer|Long|Boolean|Date|AnObject"}],
 * "rows": [[...]]}; dates are millis and objects are object JSON</li>
 * <li>other data: {"name", "type": class name, ...} with "object", "metric" and "interval" when set, and
 * "data": [[millis, value]] for a series, "items" for an array, "text" for text and HTML, "value" for a
 * number, "properties" for property data</li>
 * </ul>
 * Bad input gives an IllegalArgumentException.
 */
public final class JSONUtils
{
	/**
	 * formatJsonStr adds one of these per nesting level.
	 */
	private static final String INDENT = "  ";

	private JSONUtils()
	{
	}

	/**
	 * The JSON text indented for reading, or the text unchanged when it is not JSON.
	 */
	public static String formatJsonStr(String json)
	{
		if (json == null)
		{
			return null;
		}
		Object parsed;
		try
		{
			// json-simple yields JSONObject (a HashMap) and JSONArray (an ArrayList), which
			// format's Map and List checks pick up. Key order in the output therefore follows
			// HashMap iteration, not the input.
			parsed = new JSONParser().parse(json);
		}
		catch (ParseException | RuntimeException e)
		{
			return json;
		}
		// The capacity is only a guess: indentation and line breaks make the output longer than
		// the input.
		StringBuilder sb = new StringBuilder(json.length() * 2);
		format(parsed, sb, 0);
		return sb.toString();
	}

	/**
	 * depth is the nesting level of value. The caller has already indented the current line, so
	 * format indents only the children and the closing bracket. For example, {"a":[1]} becomes
	 * "{\n  \"a\" : [\n    1\n  ]\n}".
	 */
	private static void format(Object value, StringBuilder sb, int depth)
	{
		if (value instanceof Map)
		{
			Map<?, ?> map = (Map<?, ?>) value;
			// Empty containers stay on one line rather than leaving a blank indented line inside
			// brackets.
			if (map.isEmpty())
			{
				sb.append("{}");
				return;
			}
			sb.append("{\n");
			boolean first = true;
			for (Map.Entry<?, ?> e : map.entrySet())
			{
				if (!first)
				{
					sb.append(",\n");
				}
				first = false;
				indent(sb, depth + 1);
				// The key is escaped because String.valueOf of a key may contain quotes or control
				// characters.
				sb.append('"').append(JSONValue.escape(String.valueOf(e.getKey()))).append("\" : ");
				format(e.getValue(), sb, depth + 1);
			}
			sb.append('\n');
			indent(sb, depth);
			sb.append('}');
		}
		else if (value instanceof List)
		{
			List<?> list = (List<?>) value;
			if (list.isEmpty())
			{
				sb.append("[]");
				return;
			}
			sb.append("[\n");
			for (int i = 0; i < list.size(); i++)
			{
				if (i > 0)
				{
					sb.append(",\n");
				}
				indent(sb, depth + 1);
				format(list.get(i), sb, depth + 1);
			}
			sb.append('\n');
			indent(sb, depth);
			sb.append(']');
		}
		else
		{
			// Strings, numbers, booleans and null are written by json-simple, which quotes and
			// escapes strings.
			sb.append(JSONValue.toJSONString(value));
		}
	}

	private static void indent(StringBuilder sb, int depth)
	{
		for (int i = 0; i < depth; i++)
		{
			sb.append(INDENT);
		}
	}

	// ---------------------------------------------------------------- from JSON

	/**
	 * An interval from {"start": millis, "end": millis}.
	 */
	public static Interval toInterval(Object json)
	{
		if (!(json instanceof Map))
		{
			throw new IllegalArgumentException("An interval must be given as {\"start\": millis, \"end\": millis}, not: " + json);
		}
		Map<?, ?> map = (Map<?, ?>) json;
		// Both bounds are required, and a missing one fails in toDate. Equal start and end pass,
		// since only end.before(start) is rejected.
		Date start = toDate(map.get("start"), "start");
		Date end = toDate(map.get("end"), "end");
		if (end.before(start))
		{
			throw new IllegalArgumentException("The interval ends before it starts: " + JSONValue.toJSONString(map));
		}
		return new Interval(start, end);
	}

	private static Date toDate(Object value, String key)
	{
		if (value instanceof Number)
		{
			// Fractional numbers are truncated, e.g. 1500.7 becomes Date(1500).
			return new Date(((Number) value).longValue());
		}
		if (value instanceof String)
		{
			try
			{
				// Millis given as text are accepted after trimming, e.g. " 1000 " gives
				// Date(1000).
				return new Date(Long.parseLong(((String) value).trim()));
			}
			catch (NumberFormatException e)
			{
				// reported below
			}
		}
		// Reached for null, for any other type, and for text that is not a whole number.
		throw new IllegalArgumentException("The interval '" + key + "' must be a time in milliseconds, not: " + value);
	}

	/**
	 * The object named by a system name or by {"type": "/type/path", "name": "..."}. An object that
	 * cannot be found gives an UnavailableAnObject of the requested type (an UnavailableObjectType
	 * when the type itself is unknown), never null.
	 */
	public static AnObject toAnObject(Object json, DataLayer dl)
	{
		String name;
		ObjectType type;
		// A bare string always means a system name.
		if (json instanceof String)
		{
			name = (String) json;
			type = ObjectType.SYSTEM;
		}
		else if (json instanceof Map)
		{
			Map<?, ?> map = (Map<?, ?>) json;
			if (!(map.get("name") instanceof String))
			{
				throw new IllegalArgumentException("An object needs a \"name\": " + JSONValue.toJSONString(map));
			}
			name = (String) map.get("name");
			Object typePath = map.get("type");
			if (typePath == null)
			{
				// A map without "type" is also treated as a system, which is how an object written
				// with a null type path reads back.
				type = ObjectType.SYSTEM;
			}
			else
			{
				type = dl.getObjectTypes().getByPath(typePath.toString().trim());
				if (type == null)
				{
					// An unknown type gives a placeholder instead of failing. Here and at the end,
					// the lookup uses the trimmed name but the placeholder keeps the name as
					// given.
					return new UnavailableAnObject(name, new UnavailableObjectType(typePath.toString().trim()));
				}
			}
		}
		else
		{
			throw new IllegalArgumentException("An object must be given by name or as {\"type\": ..., \"name\": ...}, not: " + json);
		}
		AnObject ret = dl.getObject(type, name.trim());
		return ret != null ? ret : new UnavailableAnObject(name, type);
	}

	/**
	 * The metric of the object type given by its path or by {"path": "..."}; null when the type or
	 * the metric does not exist.
	 */
	public static Metric toMetric(Object json, String typePath, DataLayer dl)
	{
		String path;
		if (json instanceof String)
		{
			path = (String) json;
		}
		else if (json instanceof Map && ((Map<?, ?>) json).get("path") instanceof String)
		{
			path = (String) ((Map<?, ?>) json).get("path");
		}
		else
		{
			throw new IllegalArgumentException("A metric must be given by path or as {\"path\": ...}, not: " + json);
		}
		// The type path is used as given. A missing type, a missing metric root or an unknown path
		// (root.getByPath) all end in null.
		ObjectType type = dl.getObjectTypes().getByPath(typePath);
		if (type == null)
		{
			return null;
		}
		Metric root = dl.getMetrics(type);
		if (root == null)
		{
			return null;
		}
		path = path.trim();
		// A leading slash is added when absent, so "a/b" and "/a/b" resolve to the same metric.
		return root.getByPath(path.startsWith("/") ? path : "/" + path);
	}

	/**
	 * The table of createJsonFor(TableData); object cells are looked up in the data layer.
	 */
	public static TableData toTable(JSONObject json, DataLayer dl)
	{
		TableData ret = new TableData((String) json.get("name"));
		// Column types are kept in order so that cell i of every row converts by the type of
		// column i.
		JSONArray columns = (JSONArray) json.get("columns");
		List<String> types = new ArrayList<String>();
		if (columns != null)
		{
			for (Object c : columns)
			{
				JSONObject column = (JSONObject) c;
				// A column without a type reads as String.
				String type = column.get("type") == null ? "String" : column.get("type").toString();
				types.add(type);
				ret.addColumn((String) column.get("name"), toColumnClass(type));
			}
		}
		JSONArray rows = (JSONArray) json.get("rows");
		if (rows != null)
		{
			for (Object r : rows)
			{
				JSONArray cells = (JSONArray) r;
				List<Object> row = new ArrayList<Object>(cells.size());
				for (int i = 0; i < cells.size(); i++)
				{
					// Cells beyond the declared columns are read as strings; e.g. with three
					// columns, a fourth cell is taken as text.
					row.add(toCell(cells.get(i), i < types.size() ? types.get(i) : "String", dl));
				}
				ret.addRow(row);
			}
		}
		return ret;
	}

	/**
	 * Unknown type names fall back to String, so such a column still loads.
	 */
	private static Class<?> toColumnClass(String type)
	{
		switch (type)
		{
			case "Double":
				return Double.class;
			case "Integer":
				return Integer.class;
			case "Long":
				return Long.class;
			case "Boolean":
				return Boolean.class;
			case "Date":
				return Date.class;
			case "AnObject":
				return AnObject.class;
			default:
				return String.class;
		}
	}

	private static Object toCell(Object value, String type, DataLayer dl)
	{
		// A null cell stays null whatever the column type.
		if (value == null)
		{
			return null;
		}
		switch (type)
		{
			case "Double":
				// Any Number is converted to the column's type, e.g. 2.7 in an Integer column
				// becomes 2. Text is parsed, and unparsable text throws NumberFormatException.
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
			case "Integer":
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
			case "Long":
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
			case "Boolean":
				// Text gives true only for "true" ignoring case; anything else gives false.
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
			case "Date":
				return new Date(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString()));
			case "AnObject":
				// Object cells resolve as in toAnObject, so an unknown object becomes a
				// placeholder rather than null.
				return toAnObject(value, dl);
			default:
				return value.toString();
		}
	}

	// ---------------------------------------------------------------- to JSON

	@SuppressWarnings("unchecked")
	public static JSONObject createJsonFor(Interval ivl)
	{
		JSONObject ret = new JSONObject();
		// Both ends must be non-null. createDataJson checks this before calling.
		ret.put("start", ivl.getStart().getTime());
		ret.put("end", ivl.getEnd().getTime());
		return ret;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject createJsonFor(TableData table)
	{
		if (table == null)
		{
			return null;
		}
		// Adds the shared fields; "type" is the runtime class's simple name.
		JSONObject ret = createDataJson(table);
		JSONArray columns = new JSONArray();
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < table.getColumnCount(); i++)
		{
			// The chosen type names are kept so each row's cells are written to match their
			// column.
			String type = toColumnType(table.getColumnClass(i));
			types.add(type);
			JSONObject column = new JSONObject();
			column.put("name", table.getColumnName(i));
			column.put("type", type);
			columns.add(column);
		}
		ret.put("columns", columns);
		JSONArray rows = new JSONArray();
		for (List<?> row : table)
		{
			JSONArray cells = new JSONArray();
			for (int i = 0; i < row.size(); i++)
			{
				// Cells beyond the columns are written as for a String column.
				cells.add(toJsonCell(row.get(i), i < types.size() ? types.get(i) : "String"));
			}
			rows.add(cells);
		}
		ret.put("rows", rows);
		return ret;
	}

	private static String toColumnType(Class<?> c)
	{
		if (c == null)
		{
			return "String";
		}
		// Float and Short widen to Double and Integer, so toTable reads such columns back as
		// Double and Integer.
		if (Double.class.equals(c) || Float.class.equals(c))
		{
			return "Double";
		}
		if (Integer.class.equals(c) || Short.class.equals(c))
		{
			return "Integer";
		}
		if (Long.class.equals(c))
		{
			return "Long";
		}
		if (Boolean.class.equals(c))
		{
			return "Boolean";
		}
		// isAssignableFrom also maps subclasses, such as java.sql.Timestamp, to Date.
		if (Date.class.isAssignableFrom(c))
		{
			return "Date";
		}
		if (AnObject.class.isAssignableFrom(c))
		{
			return "AnObject";
		}
		return "String";
	}

	private static Object toJsonCell(Object value, String type)
	{
		if (value == null)
		{
			return null;
		}
		// Dates and objects are checked before the column type, so they are written as millis and
		// object JSON even in a String column.
		if (value instanceof Date)
		{
			return ((Date) value).getTime();
		}
		if (value instanceof AnObject)
		{
			return createObjectJson((AnObject) value);
		}
		// A String column writes numbers as text, e.g. 42 becomes "42".
		if ("String".equals(type))
		{
			return value.toString();
		}
		// Other column types keep numbers and booleans as JSON values, and anything else becomes
		// text.
		if (value instanceof Number || value instanceof Boolean)
		{
			return value;
		}
		return value.toString();
	}

	/**
	 * The JSON of any data result; null for null.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject createJsonFor(Data data)
	{
		if (data == null)
		{
			return null;
		}
		// Tables are handled first so they get typed columns and rows instead of the generic
		// toTable fallback below.
		if (data instanceof TableData)
		{
			return createJsonFor((TableData) data);
		}
		JSONObject ret = createDataJson(data);
		if (data instanceof Series)
		{
			Series series = (Series) data;
			if (series.getUnits() != null)
			{
				ret.put("units", series.getUnits());
			}
			JSONArray points = new JSONArray();
			XYSeries values = series.getValues();
			if (values != null)
			{
				for (int i = 0; i < values.getItemCount(); i++)
				{
					JSONArray point = new JSONArray();
					// x is written as long millis.
					point.add(values.getX(i).longValue());
					Number y = values.getY(i);
					// NaN, infinite and missing y values become null because JSON has no such
					// numbers; e.g. (1000, NaN) gives [1000, null].
					point.add(y == null || Double.isNaN(y.doubleValue()) || Double.isInfinite(y.doubleValue()) ? null : y.doubleValue());
					points.add(point);
				}
			}
			ret.put("data", points);
		}
		else if (data instanceof Array)
		{
			JSONArray items = new JSONArray();
			for (Data item : ((Array) data).getItems())
			{
				// Items recurse, so each item carries its own name, type and content.
				items.add(createJsonFor(item));
			}
			ret.put("items", items);
		}
		else if (data instanceof Html)
		{
			ret.put("text", ((Html) data).getText());
		}
		else if (data instanceof Text)
		{
			ret.put("text", ((Text) data).getText());
		}
		else if (data instanceof NumberData)
		{
			double number = ((NumberData) data).getNumber();
			// The same NaN and infinity rule as for series points applies.
			ret.put("value", Double.isNaN(number) || Double.isInfinite(number) ? null : number);
		}
		else if (data instanceof PropertyData)
		{
			JSONObject props = new JSONObject();
			// Property values are copied as they are; json-simple serialises whatever they hold.
			props.putAll(((PropertyData) data).getProps());
			ret.put("properties", props);
		}
		else
		{
			// Any other Data falls back to its toTable(). Only its columns and rows are merged in,
			// so this result keeps its own name and type. A null table leaves just the shared
			// fields.
			JSONObject table = createJsonFor(data.toTable());
			if (table != null)
			{
				ret.put("columns", table.get("columns"));
				ret.put("rows", table.get("rows"));
			}
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject createDataJson(Data data)
	{
		JSONObject ret = new JSONObject();
		ret.put("name", data.getName());
		ret.put("type", data.getClass().getSimpleName());
		if (data.getObject() != null)
		{
			ret.put("object", createObjectJson(data.getObject()));
		}
		if (data.getMetric() != null)
		{
			ret.put("metric", data.getMetric().getPath());
		}
		// An interval is written only when both ends are set, since createJsonFor(Interval) reads
		// both.
		if (data.getInterval() != null && data.getInterval().getStart() != null && data.getInterval().getEnd() != null)
		{
			ret.put("interval", createJsonFor(data.getInterval()));
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject createObjectJson(AnObject object)
	{
		JSONObject ret = new JSONObject();
		// An object without a type is written with a null type path.
		ret.put("type", object.getType() == null ? null : object.getType().getPath());
		ret.put("name", object.getName());
		return ret;
	}

	/**
	 * The type tree: {"name", "path", "children": [...]}.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject createJsonFor(ObjectType type)
	{
		JSONObject ret = new JSONObject();
		ret.put("name", type.getName());
		ret.put("path", type.getPath());
		JSONArray children = new JSONArray();
		// Recurses into every child, so the whole subtree is written.
		for (ObjectType child : type.getChildren())
		{
			children.add(createJsonFor(child));
		}
		ret.put("children", children);
		return ret;
	}

	/**
	 * The platform tree: {"name", "description", "metric-support": [...], "children": [...]}.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject createJsonFor(Platform platform)
	{
		if (platform == null)
		{
			return null;
		}
		JSONObject ret = new JSONObject();
		ret.put("name", platform.getName());
		ret.put("description", platform.getDescription());
		JSONArray support = new JSONArray();
		if (platform.getMetricSupport() != null)
		{
			// Missing metric support is written as an empty array rather than omitted.
			support.addAll(platform.getMetricSupport());
		}
		ret.put("metric-support", support);
		JSONArray children = new JSONArray();
		for (Platform child : platform.getChildren())
		{
			// Each child recurses, giving the full platform subtree.
			children.add(createJsonFor(child));
		}
		ret.put("children", children);
		return ret;
	}

	/**
	 * {metricPath: [names of the objects that support it]}.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject createJsonFor(Map<String, Set<AnObject>> metricSupport)
	{
		JSONObject ret = new JSONObject();
		for (Map.Entry<String, Set<AnObject>> e : metricSupport.entrySet())
		{
			JSONArray names = new JSONArray();
			// A null set is written as an empty list, so the metric path key is still present.
			if (e.getValue() != null)
			{
				for (AnObject o : e.getValue())
				{
					names.add(o.getName());
				}
			}
			ret.put(e.getKey(), names);
		}
		return ret;
	}

	/**
	 * {"name", "path", "display-name", "description", "units", "data-type", "folder"}, and with recurse
	 * "children": [...].
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject createJsonFor(Metric metric, boolean recurse)
	{
		JSONObject ret = new JSONObject();
		ret.put("name", metric.getName());
		ret.put("path", metric.getPath());
		ret.put("display-name", metric.getDisplayName());
		ret.put("description", metric.getDescription());
		ret.put("units", metric.getUnits());
		// The data type is written as its simple class name, or null when unset.
		ret.put("data-type", metric.getDataType() == null ? null : metric.getDataType().getSimpleName());
		ret.put("folder", metric.isFolder());
		// Without recurse there is no "children" key at all, whereas with recurse a leaf gets an
		// empty array.
		if (recurse)
		{
			JSONArray children = new JSONArray();
			for (Metric child : metric.getChildren())
			{
				children.add(createJsonFor(child, true));
			}
			ret.put("children", children);
		}
		return ret;
	}

	/**
	 * {"name", "module", "status", "mode", "properties"}; password properties (and properties named
	 * like a password or secret) are left out.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject createJsonFor(Datasource ds)
	{
		JSONObject ret = new JSONObject();
		ret.put("name", ds.getName());
		ret.put("module", ds.getModule() == null ? null : ds.getModule().getName());
		ret.put("status", ds.getStatus() == null ? null : ds.getStatus().toString());
		Map<String, Object> properties = ds.getProperties();
		// "mode" is lifted to the top level. It also stays in "properties" unless isSecret drops
		// it.
		Object mode = properties == null ? null : properties.get("mode");
		ret.put("mode", mode == null ? null : mode.toString());
		JSONObject props = new JSONObject();
		if (properties != null)
		{
			for (Map.Entry<String, Object> e : properties.entrySet())
			{
				if (!isSecret(ds, e.getKey()))
				{
					Object value = e.getValue();
					// Values other than null, numbers and booleans are written via toString.
					props.put(e.getKey(), value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
				}
			}
		}
		ret.put("properties", props);
		return ret;
	}

	private static boolean isSecret(Datasource ds, String key)
	{
		// The name test ignores case, e.g. "dbPassword" or "SECRET_KEY" is dropped whatever its
		// definition says.
		String lower = key.toLowerCase();
		if (lower.contains("password") || lower.contains("secret"))
		{
			return true;
		}
		// Otherwise a property is dropped only when its definition is password-typed. Without a
		// datasource type, only the name test applies.
		PropertyDef pd = ds.getType() == null ? null : ds.getType().getProperty(key);
		return pd != null && pd.getType() == PropertyDef.TYPE_PASSWORD;
	}
}
