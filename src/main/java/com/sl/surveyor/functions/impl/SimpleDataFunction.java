/*
 * Subclasses call these helpers around their data layer requests. refreshTopLevelObjects swaps
 * preset objects and groups for live ones from App, checkMaxDays rejects long intervals,
 * getQueryProps turns the context into request parameters, and skipNonBusinessDays filters
 * returned series. At design time addQueryProps derives user inputs from the preset metric's SQL.
 * The $iterator checks read the ancestry that validateProperties stores in a field before the
 * shared validation runs, so they see the latest validation's ancestry. getIncludedTypes and
 * getPossibleMetricTypes describe the data types the function may return.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Base of the functions that fetch data from the data layer (get-data, get-group-data,
 * get-instance-data, get-object-data, load). It keeps preset objects and groups in step with the
 * live data, enforces the maxdays limit, builds the query parameters, drops non-business days on
 * request and checks the use of $iterator against the enclosing loop.
 */
public abstract class SimpleDataFunction extends SimpleFunction
{
	private static final Logger logger = Logger.getLogger(SimpleDataFunction.class);

	/** Hidden property listing the data types (class names) the function may return. */
	public static final String DATA_TYPES = "dataTypes";
	/** When true, data points that fall on Saturdays and Sundays are dropped. */
	public static final String BUSINESS_DAYS_ONLY = "business-days-only";

	private static final String ITERATOR = "$iterator";
	private static final String SUMMARY_TAG = "summary.tag.";
	/**
	 * Days are a fixed 24 hours of milliseconds, so a day lengthened or shortened by a
	 * daylight-saving change still counts as 24 hours.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** Velocity references in query texts: $name, ${name}, $!name, $!{name}. */
	private static final Pattern QUERY_REFERENCE = Pattern.compile("\\$!?\\{?([A-Za-z][A-Za-z0-9_]*)");
	/** Names that the data layer itself supplies to query texts. */
	private static final Set<String> QUERY_BUILTINS = new HashSet<String>(Arrays.asList("object", "objects", "system",
			"systems", "instance", "instances", "group", "interval", "start", "end", "startTime", "endTime", "summary",
			"condition", "bestFitInterval", "metric", "datasource", "datasource_name", "datasource_type", "user", "baseDate",
			"name", "type", "platform", "platforms", "logger", "surveyor", "typeObjectMap", "velocityCount", "foreach",
			"math", "date", "sql", "url"));

	/** The ancestry of the last validation, used by the $iterator checks. */
	private Deque<Function> validationAncestry = new ArrayDeque<Function>();

	public SimpleDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	/**
	 * The id of a summary type from its label: the key suffix of the "summary.tag.&lt;id&gt;"
	 * property whose value is the label, or the label itself if none matches.
	 */
	public static String convertTagToId(String summaryTag)
	{
		if (summaryTag == null)
		{
			return null;
		}
		Properties p = App.getProperties();
		if (p != null)
		{
			// The first matching key wins. Properties lists its names in no defined order, so two
			// ids sharing a label may resolve to either one. For example, summary.tag.h1=Hourly
			// turns "Hourly" into "h1".
			for (String key : p.stringPropertyNames())
			{
				if (key.startsWith(SUMMARY_TAG) && summaryTag.equals(p.getProperty(key)))
				{
					return key.substring(SUMMARY_TAG.length());
				}
			}
		}
		return summaryTag;
	}

	/**
	 * Replaces the preset objects and groups by the live ones of the same name, so the function
	 * uses current data; placeholders whose object has appeared meanwhile are resolved too.
	 */
	@SuppressWarnings("unchecked")
	protected void refreshTopLevelObjects()
	{
		for (PropertyDef pd : props.values())
		{
			// Only preset properties that hold a value are refreshed; user and unset ones are left
			// alone.
			if (pd.getMode() != PropertyMode.PRESET || pd.getPropertyValue() == null)
			{
				continue;
			}
			Object value = pd.getPropertyValue();
			switch (pd.getType())
			{
				case PropertyDef.TYPE_SYSTEM:
				case PropertyDef.TYPE_OBJECT:
					if (value instanceof AnObject)
					{
						AnObject live = liveObject((AnObject) value);
						// The preset is replaced only by a different live instance; if the data
						// layer no longer has the object, the old value is kept.
						if (live != null && live != value)
						{
							pd.setPropertyValue(live);
						}
					}
					break;
				case PropertyDef.TYPE_OBJECTS:
					if (value instanceof Collection)
					{
						// Entries are rebuilt in their order, with unresolved and non-object
						// entries kept as they were. The property is written only if at least one
						// entry changed.
						List<Object> refreshed = new ArrayList<Object>();
						boolean changed = false;
						for (Object o : (Collection<Object>) value)
						{
							AnObject live = o instanceof AnObject ? liveObject((AnObject) o) : null;
							changed |= live != null && live != o;
							refreshed.add(live != null ? live : o);
						}
						if (changed)
						{
							pd.setPropertyValue(refreshed);
						}
					}
					break;
				case PropertyDef.TYPE_GROUP:
					// A group named $iterator is a placeholder for the loop's group and is never
					// looked up.
					if (value instanceof AnGroup && !ITERATOR.equals(((AnGroup) value).getName()))
					{
						Groups groups = App.getGroups();
						Object live = groups == null ? null : groups.getGroupByName(((AnGroup) value).getName());
						if (live != null && live != value)
						{
							pd.setPropertyValue(live);
						}
					}
					break;
				default:
					break;
			}
		}
	}

	private static AnObject liveObject(AnObject o)
	{
		// Iterator placeholders, objects without a usable type and group types have no live
		// counterpart; null tells the caller to keep the preset.
		if (o.isIterator() || o.getType() == null || o.getType() instanceof Unavailable || o.getType().isGroup())
		{
			return null;
		}
		DataLayer dl = App.getData();
		return dl == null ? null : dl.getObject(o.getType(), o.getName());
	}

	/**
	 * Throws if the interval spans more days than maxDays allows; no limit if maxDays is null or
	 * not positive.
	 */
	protected void checkMaxDays(Interval ivl, Integer maxDays, String summaryType) throws EvaluationException
	{
		if (ivl == null || maxDays == null || maxDays <= 0 || ivl.getStart() == null || ivl.getEnd() == null)
		{
			return;
		}
		// Integer division drops partial days: 7 days and 23 hours gives 7, which passes a maxDays
		// of 7, while exactly 8 days fails it.
		long days = (ivl.getEnd().getTime() - ivl.getStart().getTime()) / DAY_MS;
		if (days > maxDays)
		{
			// A summary type of null or "false" is reported as raw data.
			throw new EvaluationException(this, "The interval " + toLogString(ivl) + " spans " + days
					+ " days, more than the " + maxDays + " days allowed"
					+ (summaryType == null || "false".equals(summaryType) ? " for raw data" : " for summary type " + summaryType));
		}
	}

	/**
	 * The parameters of a data layer request: the view's inputs and variables from the context
	 * (internal "__" entries and property ids with '@' left out) and the summary type as
	 * "summary".
	 */
	@SuppressWarnings("rawtypes")
	protected SortedMap<String, Object> getQueryProps(Map ctx)
	{
		SortedMap<String, Object> ret = new TreeMap<String, Object>();
		for (Object o : ctx.entrySet())
		{
			Map.Entry e = (Map.Entry) o;
			if (e.getKey() instanceof String && e.getValue() != null)
			{
				String key = (String) e.getKey();
				// Keys starting with __ (such as the save cache) and keys containing '@'
				// (per-property entries like summ_type@...) are internal and are not sent.
				if (!key.startsWith("__") && key.indexOf('@') < 0)
				{
					ret.put(key, e.getValue());
				}
			}
		}
		String summary = null;
		try
		{
			// The function's own summary-type property comes first. If it cannot be read as a
			// string, the failure is only logged and the fallback below is used.
			summary = props.containsKey("summary-type") ? getPropString("summary-type", ctx) : null;
		}
		catch (EvaluationException e)
		{
			logger.debug("summary-type is not a string", e);
		}
		if (summary == null)
		{
			// Failing that, the context entry named "summ_type@" followed by the id of the metric
			// property gives the summary type.
			PropertyDef metricPd = getMetricProperty(this);
			if (metricPd != null)
			{
				summary = (String) ctx.get("summ_type@" + metricPd.getId());
			}
		}
		if (summary != null)
		{
			ret.put("summary", summary);
		}
		else
		{
			// When no summary type is found, any "summary" entry copied from the context is
			// removed. The request therefore never carries a summary type that was not derived
			// here.
			ret.remove("summary");
		}
		return ret;
	}

	private static PropertyDef getMetricProperty(Function f)
	{
		// The first of these names the function has wins, so metric is preferred over the instance
		// and object metric properties.
		for (String name : new String[] { "metric", GetInstanceDataFunction.INSTANCE_METRIC, GetObjectDataFunction.OBJECT_METRIC })
		{
			PropertyDef pd = f.getProperty(name);
			if (pd != null)
			{
				return pd;
			}
		}
		return null;
	}

	/**
	 * Adds a user input for every parameter that the queries of the function's preset metric
	 * refer to and that neither the data layer, the datasource, the objects' properties nor the
	 * function supply.
	 */
	protected static void addQueryProps(Set<PropertyDef> runtimeProps, Function f)
	{
		PropertyDef metricPd = getMetricProperty(f);
		// Only a preset, available Metric has queries to inspect; otherwise nothing is added.
		if (metricPd == null || metricPd.getMode() != PropertyMode.PRESET || !(metricPd.getPropertyValue() instanceof Metric)
				|| metricPd.getPropertyValue() instanceof Unavailable)
		{
			return;
		}
		Metric m = (Metric) metricPd.getPropertyValue();
		Module module = m.getModule();
		if (module == null || m.getObjectType() == null || module.getQueryFile() == null)
		{
			return;
		}
		// Known names are the built-ins, the function's own properties, the datasource type's
		// property names and the property keys of the metric's object type.
		Set<String> known = new HashSet<String>(QUERY_BUILTINS);
		known.addAll(f.getProperties().keySet());
		if (module.getDatasourceType() != null)
		{
			known.addAll(module.getDatasourceType().getPropertyNames());
		}
		DataLayer dl = App.getData();
		if (dl != null && dl.getPropKeys(m.getObjectType()) != null)
		{
			known.addAll(dl.getPropKeys(m.getObjectType()));
		}
		// present starts with the existing runtime properties and grows as names are added, so
		// present.add returning false stops both existing and repeated names.
		Set<String> present = new HashSet<String>();
		for (PropertyDef pd : runtimeProps)
		{
			present.add(pd.getName());
		}
		for (SqlQuery q : module.getQueryFile().getMetricQueries(m.getObjectType().getPath(), m.getPath()))
		{
			if (q.getSql() == null)
			{
				continue;
			}
			// For SQL such as "where h = '$!{hostName}' and d > $start", the matcher yields
			// hostName and start. Because start is a built-in, only hostName can become an input.
			Matcher matcher = QUERY_REFERENCE.matcher(q.getSql());
			while (matcher.find())
			{
				String name = matcher.group(1);
				// Names starting with web_ never become inputs, even when unknown.
				if (!known.contains(name) && !name.startsWith("web_") && present.add(name))
				{
					PropertyDef pd = new PropertyDef(name, PropertyDef.TYPE_STRING, true, true);
					pd.moveToMode(PropertyMode.USER);
					runtimeProps.add(pd);
				}
			}
		}
	}

	/**
	 * With business-days-only set, drops the points of Saturdays and Sundays from series (also
	 * inside arrays); other data is returned unchanged.
	 */
	protected Data skipNonBusinessDays(Data d)
	{
		// Only a Boolean TRUE value enables filtering; a string "true" or an unset property leaves
		// the data as it is. The series inside d are changed in place, and d itself is returned.
		if (d == null || !Boolean.TRUE.equals(getPropertyValue(BUSINESS_DAYS_ONLY)))
		{
			return d;
		}
		dropWeekends(d);
		return d;
	}

	private static void dropWeekends(Data d)
	{
		if (d instanceof Array)
		{
			// Arrays are walked recursively, so series nested at any depth are filtered.
			for (Data item : ((Array) d).getItems())
			{
				dropWeekends(item);
			}
		}
		else if (d instanceof Series)
		{
			Series s = (Series) d;
			XYSeries values = s.getValues();
			if (values == null)
			{
				return;
			}
			// The kept series takes the key, auto-sort and duplicate settings of the original, so
			// it behaves the same way.
			XYSeries kept = new XYSeries(values.getKey(), values.getAutoSort(), values.getAllowDuplicateXValues());
			// The weekday comes from a Calendar in the JVM's default time zone. A point at
			// Saturday 23:30 UTC is therefore dropped as Sunday in a zone one hour ahead, and as
			// Saturday in UTC.
			Calendar cal = Calendar.getInstance();
			for (int i = 0; i < values.getItemCount(); i++)
			{
				XYDataItem item = values.getDataItem(i);
				cal.setTimeInMillis(item.getX().longValue());
				int dow = cal.get(Calendar.DAY_OF_WEEK);
				if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY)
				{
					kept.add(item.getX(), item.getY());
				}
			}
			if (kept.getItemCount() != values.getItemCount())
			{
				s.setSeries(kept);
			}
		}
	}

	/**
	 * The interval as "start - end" for log messages.
	 */
	protected String toLogString(Interval ivl)
	{
		if (ivl == null)
		{
			return "null";
		}
		// A new formatter is made on every call and uses the default time zone; a missing start or
		// end prints as ?.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return (ivl.getStart() == null ? "?" : f.format(ivl.getStart())) + " - "
				+ (ivl.getEnd() == null ? "?" : f.format(ivl.getEnd()));
	}

	@Override
	protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
	{
		// Stored before the shared validation runs, because $iterator checks made during that
		// validation read this field. A null ancestry becomes empty, which makes every $iterator
		// preset an outside-loop error.
		validationAncestry = ancestry != null ? ancestry : new ArrayDeque<Function>();
		super.validateProperties(results, ancestry);
	}

	/**
	 * Reports an object or group property preset to $iterator outside a loop (error), or inside a
	 * loop whose items cannot feed it (warning).
	 */
	protected void checkForAnObjectIterator(Map<Function, Collection<ValidationMessage>> results, String propName)
	{
		PropertyDef pd = props.get(propName);
		if (pd == null || pd.getMode() != PropertyMode.PRESET)
		{
			return;
		}
		Object value = pd.getPropertyValue();
		// The name comes from an AnObject or AnGroup value; any other value gives null, and no
		// check follows.
		String name = value instanceof AnObject ? ((AnObject) value).getName()
				: value instanceof AnGroup ? ((AnGroup) value).getName() : null;
		if (ITERATOR.equals(name))
		{
			checkIterator(results, pd);
		}
	}

	/**
	 * As checkForAnObjectIterator, for a string property preset to "$iterator".
	 */
	protected void checkForStringIterator(Map<Function, Collection<ValidationMessage>> results, String propName)
	{
		PropertyDef pd = props.get(propName);
		if (pd != null && pd.getMode() == PropertyMode.PRESET && ITERATOR.equals(pd.getPropertyValue()))
		{
			checkIterator(results, pd);
		}
	}

	private void checkIterator(Map<Function, Collection<ValidationMessage>> results, PropertyDef pd)
	{
		LoopFunction loop = null;
		// The first LoopFunction in the ancestry's iteration order is the loop that gets checked.
		for (Function f : validationAncestry)
		{
			if (f instanceof LoopFunction)
			{
				loop = (LoopFunction) f;
				break;
			}
		}
		if (loop == null)
		{
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "'" + pd.getName()
					+ "' is $iterator but " + getName() + " is not inside a loop", this, pd));
			return;
		}
		Collection<String> expected = getLoopOversExpected().get(pd.getName());
		Object over = loop.getPropertyValue(LoopFunction.OVER);
		// The warning needs a known expectation for the property and an over value on the loop.
		// For example, an object property expecting its type's plural name or ALL_OBJECTS warns
		// inside a loop over GROUPS.
		if (expected != null && over != null && !expected.contains(over))
		{
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, "'" + pd.getName()
					+ "' is $iterator but the enclosing loop is over " + over + " (expected " + expected + ")", this, pd));
		}
	}

	/**
	 * For each property holding $iterator, the loop "over" values that can supply its items.
	 */
	protected Map<String, Collection<String>> getLoopOversExpected()
	{
		Map<String, Collection<String>> ret = new HashMap<String, Collection<String>>();
		// An object property can be fed by a loop over the plural name of its type, when that type
		// is available, or by a loop over all objects.
		PropertyDef objectPd = props.get("object");
		if (objectPd != null)
		{
			com.sl.surveyor.data.ObjectType ot = objectPd.getObjectType();
			if (ot != null && !(ot instanceof Unavailable) && ot.getPluralName() != null)
			{
				populateLoopOver(ret, "object", ot.getPluralName());
			}
			populateLoopOver(ret, "object", LoopFunction.ALL_OBJECTS);
		}
		// The group property can be fed by loops over groups or subgroups, and the interval
		// property by loops over intervals.
		populateLoopOver(ret, "group", LoopFunction.GROUPS);
		populateLoopOver(ret, "group", LoopFunction.SUBGROUPS);
		populateLoopOver(ret, INTERVAL, LoopFunction.INTERVALS);
		return ret;
	}

	/**
	 * Records that a loop over "over" can feed the property, if it holds $iterator.
	 */
	protected void populateLoopOver(Map<String, Collection<String>> expected, String propName, String over)
	{
		PropertyDef pd = props.get(propName);
		if (pd == null || pd.getMode() != PropertyMode.PRESET)
		{
			return;
		}
		Object v = pd.getPropertyValue();
		// $iterator takes four forms: the bare string, an iterator AnObject, a group named
		// $iterator and an iterator interval definition.
		boolean iterator = ITERATOR.equals(v)
				|| (v instanceof AnObject && ((AnObject) v).isIterator())
				|| (v instanceof AnGroup && ITERATOR.equals(((AnGroup) v).getName()))
				|| (v instanceof IntervalDefinition && ((IntervalDefinition) v).isIterator());
		if (iterator)
		{
			Collection<String> c = expected.get(propName);
			if (c == null)
			{
				// A LinkedHashSet keeps the order of the calls above and ignores duplicates; the
				// warning message shows them in that order.
				c = new LinkedHashSet<String>();
				expected.put(propName, c);
			}
			c.add(over);
		}
	}

	/**
	 * The data types named by the hidden "dataTypes" property (comma-separated class names of
	 * com.sl.surveyor.data), or null if the function is not restricted.
	 */
	@SuppressWarnings("unchecked")
	public List<Class<? extends Data>> getIncludedTypes()
	{
		PropertyDef pd = props.get(DATA_TYPES);
		Object value = pd == null ? null : getPropertyValue(pd);
		// A null or blank value means unrestricted and gives null. A value that names only unknown
		// or non-Data classes gives an empty list instead.
		if (value == null || value.toString().trim().length() == 0)
		{
			return null;
		}
		List<Class<? extends Data>> ret = new ArrayList<Class<? extends Data>>();
		for (String name : value.toString().split(","))
		{
			String n = name.trim();
			if (n.length() == 0)
			{
				continue;
			}
			try
			{
				// A name without a dot is resolved in the package of Data, so "Series" loads
				// com.sl.surveyor.data.Series; a dotted name is used as given.
				Class<?> c = Class.forName(n.indexOf('.') < 0 ? Data.class.getPackage().getName() + "." + n : n);
				// Classes that are not Data are skipped silently; unknown names are skipped with a
				// debug log line.
				if (Data.class.isAssignableFrom(c))
				{
					ret.add((Class<? extends Data>) c);
				}
			}
			catch (ClassNotFoundException e)
			{
				logger.debug("Unknown data type " + n + " in " + DATA_TYPES);
			}
		}
		return ret;
	}

	/**
	 * The data types of the metrics this function can fetch.
	 */
	public Set<Class<? extends Data>> getPossibleMetricTypes()
	{
		// Always the same four types in a fixed order, whatever the function's properties.
		Set<Class<? extends Data>> ret = new LinkedHashSet<Class<? extends Data>>();
		ret.add(Series.class);
		ret.add(SeriesArray.class);
		ret.add(TableData.class);
		ret.add(PropertyData.class);
		return ret;
	}
}
