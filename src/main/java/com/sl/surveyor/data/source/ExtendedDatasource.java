/*
 * Implements the shared machinery of query-file-driven datasources. It builds template variables,
 * runs Velocity templates, regex column processors and Groovy row processors, tracks metric
 * support per type, persists discovery results and plans refreshes. discoverStateChanges writes
 * each type's results into both states; flushStateCache serialises cachedValidState into
 * cache/<id>.state, and getDatasourceState reads that file back lazily. The Datasource lookups
 * (getObjects, getObject, getInterval, getSummaryTypes) answer only from publishedState. A static
 * pool and one static scheduler thread serve all instances.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.util.Pair;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * The shared engine of the datasources driven by their module's query file: the discovered state
 * (cached in the app home's cache/ folder, published to the data layer when connected), metric
 * support, refresh scheduling, and the helpers that turn queries into data (templates, column
 * processors, row processors).
 * <p/>
 * Two states are kept: {@link #cachedValidState}, the latest complete discovery, and
 * {@link #publishedState}, what the data layer sees. The cached state is published when the
 * datasource becomes connected; while it stays connected, {@link #discoverStateChanges} publishes
 * each type's changes and announces them.
 */
public abstract class ExtendedDatasource extends Datasource
{
	private static final Logger logger = Logger.getLogger(ExtendedDatasource.class);

	/** How the data of the datasource grows. */
	public enum UpdateMode
	{
		/** Data is loaded in batches (typically daily); it is current if it reaches into the last day. */
		HISTORICAL,
		/** Data arrives continuously; it is current if it reaches into the last hour. */
		REALTIME
	}

	/** The most entries kept in the query history. */
	public static final int HISTORY_LIMIT = 100;

	/**
	 * Shared by every datasource, so connects and refreshes of all instances compete for the same
	 * threads.
	 */
	private static final ExecutorService executor = new LoggingThreadPoolExecutor("datasource-");
	/**
	 * One daemon thread fires the planned refreshes of every datasource and does not keep the JVM
	 * alive.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "datasource-refresh");
			t.setDaemon(true);
			return t;
		}
	});

	/** The kind of database or service ("derby", "postgres", "Web API", ...). */
	protected String dbType;
	/**
	 * Stays HISTORICAL unless init parses a known mode; isDataCurrent reads it to pick the
	 * one-hour or one-day window.
	 */
	protected UpdateMode mode = UpdateMode.HISTORICAL;
	/** The interval the data spans, as last discovered. */
	protected Interval databaseInterval;
	/** The latest complete discovery. */
	protected DatasourceState cachedValidState = new DatasourceState();
	/** What the data layer sees. */
	protected DatasourceState publishedState = new DatasourceState();

	private volatile String schema;
	/**
	 * The last saved or loaded snapshot; null until getDatasourceState reads the file or
	 * flushStateCache writes it.
	 */
	private DatasourceState persistedState;
	/**
	 * Type path to metric path to the supporting objects; cleared when the datasource goes
	 * inactive.
	 */
	private final Map<String, Map<String, Set<AnObject>>> metricSupport = new ConcurrentHashMap<String, Map<String, Set<AnObject>>>();
	/**
	 * Session-only values; a ConcurrentHashMap cannot hold nulls, which is why addPrivateProperty
	 * removes the entry on null.
	 */
	private final Map<String, Object> privateProperties = new ConcurrentHashMap<String, Object>();
	/**
	 * Key to (time, query) in insertion order, oldest first; guarded by its own monitor.
	 */
	private final LinkedHashMap<String, Pair<Date, String>> sqlHistory = new LinkedHashMap<String, Pair<Date, String>>();
	/**
	 * The planned refresh; read and replaced only under this instance's lock in
	 * scheduleRefreshTask.
	 */
	private ScheduledFuture<?> refreshTask;

	@Override
	public void init(String id, Map<String, Object> createProps, DatasourceType type)
	{
		super.init(id, createProps, type);
		Object m = createProps == null ? null : createProps.get("mode");
		if (m != null)
		{
			try
			{
				// Case-insensitive: "realtime" maps to REALTIME; an unknown text is logged and the
				// previous mode is kept.
				mode = UpdateMode.valueOf(m.toString().toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				logger.warn(getName() + ": unknown mode " + m);
			}
		}
		Object t = createProps == null ? null : createProps.get("dbType");
		// Kept as text; a missing entry leaves dbType null, which getDatasourceProps then drops.
		dbType = t == null ? null : t.toString();
	}

	// ------------------------------------------------------------------ schema and properties

	/** The schema discovered when connecting (null if none). */
	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	/** The properties the datasource derives itself (shown beside the user's). */
	public Map<String, Object> getStaticProperties()
	{
		// A new map on each call, so callers may change it; mode is lower-cased, e.g. REALTIME
		// gives "realtime".
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		ret.put("datasource_name", getName());
		ret.put("datasource_type", dbType);
		ret.put("module", getModule().getName());
		ret.put("schema", schema);
		ret.put("mode", mode == null ? null : mode.name().toLowerCase());
		return ret;
	}

	/** Keep a value for this session only (not persisted, not shown), e.g. an access token. */
	public void addPrivateProperty(String name, String value)
	{
		if (value == null)
		{
			privateProperties.remove(name);
		}
		else
		{
			privateProperties.put(name, value);
		}
	}

	public Object getPrivateProperty(String name)
	{
		return privateProperties.get(name);
	}

	public Map<String, Object> getDatasourceProps(AnObject tlo, Interval ivl)
	{
		return getDatasourceProps(tlo, ivl, true);
	}

	/**
	 * The variables of a query template: the datasource's properties (user, dynamic, derived and
	 * private); for an interval "interval", "start" and "end" (Dates) and "startTime", "endTime"
	 * (epoch milliseconds); for an object "object", "system" (its name), "platform" (the name of its
	 * platform) and "type" (the path of its type).
	 *
	 * @param includeObjectProperties also add the object's own properties
	 */
	public Map<String, Object> getDatasourceProps(AnObject tlo, Interval ivl, boolean includeObjectProperties)
	{
		Map<String, Object> ret = new HashMap<String, Object>();
		// Iterates under the property map's own monitor; null values are skipped.
		synchronized (getProperties())
		{
			for (Map.Entry<String, Object> e : getProperties().entrySet())
			{
				if (e.getValue() != null)
				{
					ret.put(e.getKey(), e.getValue());
				}
			}
		}
		// Later puts override earlier ones: user properties, then dynamic, derived and private
		// ones, then interval variables, object properties and finally the object variables, so an
		// object property named host hides the datasource's host.
		ret.putAll(getDynamicProperties());
		for (Map.Entry<String, Object> e : getStaticProperties().entrySet())
		{
			if (e.getValue() != null)
			{
				ret.put(e.getKey(), e.getValue());
			}
		}
		ret.putAll(privateProperties);
		if (ivl != null)
		{
			ret.put("interval", ivl);
			if (ivl.getStart() != null)
			{
				ret.put("start", ivl.getStart());
				// startTime and endTime hold the same instants as start and end, as epoch
				// milliseconds.
				ret.put("startTime", ivl.getStart().getTime());
			}
			if (ivl.getEnd() != null)
			{
				ret.put("end", ivl.getEnd());
				ret.put("endTime", ivl.getEnd().getTime());
			}
		}
		if (tlo != null)
		{
			if (includeObjectProperties)
			{
				for (Map.Entry<String, Object> e : tlo.getProperties().entrySet())
				{
					if (e.getValue() != null)
					{
						ret.put(e.getKey(), e.getValue());
					}
				}
			}
			ret.put("object", tlo);
			ret.put("system", tlo.getName());
			// type is null for an object without a type; platform is added only when the object
			// has one.
			ret.put("type", tlo.getType() == null ? null : tlo.getType().getPath());
			if (tlo.getPlatform() != null)
			{
				ret.put("platform", tlo.getPlatform().getName());
			}
		}
		return ret;
	}

	/**
	 * Add the variables of an object-data query: "objects" (the objects), "objectNames" (their
	 * names) and "objectType" (the type).
	 */
	public void addTypeQueryProps(ObjectType type, Collection<AnObject> objects, Map<String, Object> props)
	{
		List<String> names = new ArrayList<String>();
		if (objects != null)
		{
			for (AnObject o : objects)
			{
				names.add(o.getName());
			}
		}
		// A null collection becomes an empty list and leaves objectNames empty, so templates can
		// always iterate both.
		props.put("objects", objects == null ? Collections.<AnObject>emptyList() : objects);
		props.put("objectNames", names);
		props.put("objectType", type);
	}

	// ------------------------------------------------------------------ templates and processors

	/** Render the query template with the variables; DatasourceException if it is invalid. */
	public String applyTemplate(VelocityEngine engine, String template, Map<String, Object> props, String description)
	{
		StringWriter out = new StringWriter();
		try
		{
			// The props are copied into a fresh map for the context, and a null template renders
			// as empty text; any engine failure becomes a DatasourceException naming the
			// description.
			engine.evaluate(new VelocityContext(new HashMap<String, Object>(props)), out, description, template == null ? "" : template);
		}
		catch (Exception e)
		{
			throw new DatasourceException("Invalid template for " + description + ": " + e.getMessage(), e, this);
		}
		return out.toString();
	}

	/**
	 * Pass the value of the column through the column's processors (each regular expression in
	 * turn replaced by its replacement) and convert the result to the class (String, Double,
	 * Integer, Long, Boolean or Date; an empty result becomes null).
	 */
	public Object applyProcessors(Object value, String column, Class<?> cls, Map<String, LinkedHashMap<Pattern, Pattern>> procs)
	{
		// Processors are looked up by lower-case column name; with none, or with a null value, the
		// value is returned unchanged and unconverted.
		LinkedHashMap<Pattern, Pattern> columnProcs = procs == null || column == null ? null : procs.get(column.toLowerCase());
		if (columnProcs == null || columnProcs.isEmpty() || value == null)
		{
			return value;
		}
		// A Date enters the chain as its epoch milliseconds, so the digits branch of convert can
		// turn it back, e.g. a Date at 1000 ms becomes "1000" and, with class Date, new
		// Date(1000).
		String s = value instanceof Date ? Long.toString(((Date) value).getTime()) : value.toString();
		for (Map.Entry<Pattern, Pattern> p : columnProcs.entrySet())
		{
			// The replacement is the raw pattern text of the map value, so $1-style group
			// references in it work, e.g. "(\d+)ms" with "$1" turns "250ms" into "250".
			s = p.getKey().matcher(s).replaceAll(p.getValue().pattern());
		}
		return convert(s, cls);
	}

	private static Object convert(String s, Class<?> cls)
	{
		// String and Object targets keep the text untrimmed, even when empty; every other class
		// treats blank text as null.
		if (cls == null || cls == String.class || cls == Object.class)
		{
			return s;
		}
		String t = s.trim();
		if (t.isEmpty())
		{
			return null;
		}
		// The numeric conversions throw NumberFormatException on text such as "n/a"; Boolean gives
		// true only for "true", in any case.
		if (cls == Double.class)
		{
			return Double.valueOf(t);
		}
		if (cls == Integer.class)
		{
			return Integer.valueOf(t);
		}
		if (cls == Long.class)
		{
			return Long.valueOf(t);
		}
		if (cls == Boolean.class)
		{
			return Boolean.valueOf(t);
		}
		if (Date.class.isAssignableFrom(cls))
		{
			// Digits only, with an optional minus, are taken as epoch milliseconds; anything else
			// must match yyyy-MM-dd HH:mm:ss in the default time zone, or an
			// IllegalArgumentException is thrown.
			if (t.matches("-?\\d+"))
			{
				return new Date(Long.parseLong(t));
			}
			try
			{
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t);
			}
			catch (java.text.ParseException e)
			{
				throw new IllegalArgumentException("Not a date: " + t, e);
			}
		}
		// Any other class falls back to the processed text.
		return s;
	}

	/** The objects by their path (the names from the top-level object down). */
	public Map<String, AnObject> buildPathsToObjects(Collection<AnObject> objects)
	{
		Map<String, AnObject> ret = new HashMap<String, AnObject>();
		for (AnObject o : objects)
		{
			// Paths are used as given, not lower-cased, and a later object with the same path
			// replaces the earlier one.
			ret.put(o.getPath(), o);
		}
		return ret;
	}

	/** The datasource's own instances of the objects (which may come from the merged view). */
	public Collection<AnObject> toDatasourceSystems(Collection<AnObject> objects)
	{
		List<AnObject> ret = new ArrayList<AnObject>();
		for (AnObject o : objects)
		{
			// The datasource's own objects are keyed by lower-case path; an object with no type,
			// or with no match, is kept as passed.
			AnObject own = o.getType() == null ? null : getObject(o.getType(), o.getPath().toLowerCase());
			ret.add(own != null ? own : o);
		}
		return ret;
	}

	/** The objects by platform (objects without one under Platform.UNKNOWN). */
	public Map<Platform, Collection<AnObject>> groupObjectsByPlatform(Collection<AnObject> objects)
	{
		Map<Platform, Collection<AnObject>> ret = new LinkedHashMap<Platform, Collection<AnObject>>();
		for (AnObject o : objects)
		{
			// Platforms are insertion-ordered by the first appearance of each one.
			Platform p = o.getPlatform() == null ? Platform.UNKNOWN : o.getPlatform();
			Collection<AnObject> c = ret.get(p);
			if (c == null)
			{
				c = new ArrayList<AnObject>();
				ret.put(p, c);
			}
			c.add(o);
		}
		return ret;
	}

	/**
	 * The distinct metric queries (by SQL) that serve the objects of each platform under the
	 * schema; sqlToObjects receives, per SQL, the objects it serves.
	 */
	public Collection<SqlQuery> getUniqueQueries(ObjectType type, String metricPath,
			Map<Platform, Collection<AnObject>> objectsByPlatform, Map<String, Collection<AnObject>> sqlToObjects)
	{
		Map<String, SqlQuery> unique = new LinkedHashMap<String, SqlQuery>();
		for (Map.Entry<Platform, Collection<AnObject>> e : objectsByPlatform.entrySet())
		{
			// A platform for which the query file has no query for the metric under the schema is
			// skipped.
			SqlQuery q = getModule().getQueryFile().getMetricQuery(type.getPath(), e.getKey(), metricPath, getSchema());
			if (q == null)
			{
				continue;
			}
			// Keyed by SQL text: two platforms sharing one query yield one SqlQuery, and
			// sqlToObjects gets both platforms' objects under that SQL.
			unique.put(q.getSql(), q);
			Collection<AnObject> objs = sqlToObjects.get(q.getSql());
			if (objs == null)
			{
				objs = new ArrayList<AnObject>();
				sqlToObjects.put(q.getSql(), objs);
			}
			objs.addAll(e.getValue());
		}
		return unique.values();
	}

	/**
	 * Add the point to the series if its date lies in the interval (when given) and the series has
	 * no point at that time yet; otherwise record the date as a problem.
	 */
	public void addPointToXYSeries(XYDataItem item, XYSeries series, Date date, Interval ivl, List<Date> problemDates)
	{
		// A null date, or one outside an interval with both ends set, is recorded; an interval
		// missing either end accepts any date.
		if (date == null || (ivl != null && ivl.getStart() != null && ivl.getEnd() != null
				&& (date.before(ivl.getStart()) || date.after(ivl.getEnd()))))
		{
			problemDates.add(date);
			return;
		}
		// A second point at an existing X is recorded as a problem rather than added; add with
		// false skips the series change notification.
		if (series.indexOf(item.getX()) >= 0)
		{
			problemDates.add(date);
			return;
		}
		series.add(item, false);
	}

	public void logProblemDates(List<Date> problemDates)
	{
		if (problemDates != null && !problemDates.isEmpty())
		{
			logger.warn(this + ": " + problemDates.size() + " points skipped (outside the interval or duplicate times), first at "
					+ problemDates.get(0));
		}
	}

	/**
	 * Run the metric's row processor: a Groovy script that fills "data" (an empty value of the
	 * metric's data type) from "table"; it also sees "logger" (the view logger), "interval",
	 * "metric" and the query variables. A Data value the script returns replaces "data".
	 */
	public Data processMetricPostProcessor(TableData table, Metric metric, String rowProcessor, Map<String, Object> props,
			Interval ivl)
	{
		// The script fills this object in place unless it returns a Data value, which then
		// replaces it. The chosen value gets the metric and the interval, and also the table's
		// object when it has none.
		Data data = newData(metric);
		Object ret = runRowProcessor(rowProcessor, table, data, metric, props, ivl);
		Data result = ret instanceof Data ? (Data) ret : data;
		if (result != null)
		{
			result.setMetric(metric);
			result.setInterval(ivl);
			if (result.getObject() == null)
			{
				result.setObject(table.getObject());
			}
		}
		return result;
	}

	/**
	 * Run the metric's row processor for an object-data query: the script fills "data" (a map of
	 * object to value) from "table". A map the script returns replaces "data".
	 */
	@SuppressWarnings("unchecked")
	public Map<AnObject, Data> processGetObjectMetricPostProcessor(TableData table, Metric metric, String rowProcessor,
			Map<String, Object> props, Interval ivl)
	{
		Map<AnObject, Data> data = new HashMap<AnObject, Data>();
		Object ret = runRowProcessor(rowProcessor, table, data, metric, props, ivl);
		Map<AnObject, Data> result = ret instanceof Map ? (Map<AnObject, Data>) ret : data;
		// Null values in the returned map are left as they are.
		for (Data d : result.values())
		{
			if (d != null)
			{
				d.setMetric(metric);
				d.setInterval(ivl);
			}
		}
		return result;
	}

	private Object runRowProcessor(String script, TableData table, Object data, Metric metric, Map<String, Object> props,
			Interval ivl)
	{
		Binding binding = new Binding();
		for (Map.Entry<String, Object> e : props.entrySet())
		{
			// Only keys that are valid identifiers become script variables, e.g. "proxy host" is
			// left out.
			if (e.getKey().matches("[A-Za-z_][A-Za-z0-9_]*"))
			{
				binding.setVariable(e.getKey(), e.getValue());
			}
		}
		// Set after the query variables, so these names override props entries of the same name.
		binding.setVariable("table", table);
		binding.setVariable("data", data);
		binding.setVariable("metric", metric);
		binding.setVariable("interval", ivl);
		binding.setVariable("logger", ViewLogger.get());
		try
		{
			// A new shell is built on each call with this class's loader; only RuntimeExceptions
			// are wrapped in a DatasourceException naming the metric.
			return new GroovyShell(ExtendedDatasource.class.getClassLoader(), binding).evaluate(script);
		}
		catch (RuntimeException e)
		{
			throw new DatasourceException("Row processor of " + metric.getPath() + " failed: " + e.getMessage(), e, this);
		}
	}

	/** An empty value of the metric's data type, named after the metric. */
	protected Data newData(Metric metric)
	{
		try
		{
			// Requires a public constructor taking the name; any reflection failure becomes a
			// DatasourceException.
			return metric.getDataType().getConstructor(String.class).newInstance(metric.getName());
		}
		catch (ReflectiveOperationException e)
		{
			throw new DatasourceException("Cannot create a " + metric.getDataType().getSimpleName() + " for "
					+ metric.getPath(), e, this);
		}
	}

	/** Remember a query that was run (newest last, at most {@value #HISTORY_LIMIT}). */
	public void addToSqlHistory(String key, String query)
	{
		synchronized (sqlHistory)
		{
			// Removing first moves a repeated key to the end, since re-putting alone keeps a
			// LinkedHashMap entry's old place.
			sqlHistory.remove(key);
			sqlHistory.put(key, new Pair<Date, String>(new Date(), query));
			// Evicts from the head, which holds the oldest entry; e.g. the 101st distinct key
			// drops the first one.
			while (sqlHistory.size() > HISTORY_LIMIT)
			{
				sqlHistory.remove(sqlHistory.keySet().iterator().next());
			}
		}
		// Logged outside the history lock; nothing is logged when no view logger is available.
		ViewLogger vl = ViewLogger.get();
		if (vl != null)
		{
			vl.debug(getName() + ": " + query);
		}
	}

	/** The recent queries, oldest first: (when and what was asked, the query run). */
	public List<Pair<EventMessage, EventMessage>> getSqlHistory()
	{
		List<Pair<EventMessage, EventMessage>> ret = new ArrayList<Pair<EventMessage, EventMessage>>();
		synchronized (sqlHistory)
		{
			for (Map.Entry<String, Pair<Date, String>> e : sqlHistory.entrySet())
			{
				// Both messages share the entry's time: the first names the key, and the second
				// holds the query text.
				Date when = e.getValue().getFirst();
				ret.add(new Pair<EventMessage, EventMessage>(
						new EventMessage(EventMessage.Type.INFO, when, getName() + ": " + e.getKey()),
						new EventMessage(EventMessage.Type.INFO, when, e.getValue().getSecond())));
			}
		}
		return ret;
	}

	// ------------------------------------------------------------------ state

	/** The state file of the datasource in the app home's cache/ folder. */
	protected File getStateFile()
	{
		// E.g. a module in <home>/modules/sql gives <home>/cache/<id>.state.
		File modulesDir = getModule().getDirectory().getParentFile();
		return new File(new File(modulesDir.getParentFile(), "cache"), getId() + ".state");
	}

	/** The state saved by the last full discovery (an empty state if there is none). */
	public synchronized DatasourceState getDatasourceState()
	{
		// Read lazily once; later calls return the same object until flushStateCache replaces it.
		if (persistedState == null)
		{
			persistedState = readState(getStateFile());
		}
		return persistedState;
	}

	private DatasourceState readState(File file)
	{
		// A missing file is not an error and yields an empty state.
		if (!file.isFile())
		{
			return new DatasourceState();
		}
		try (InputStream in = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				// Resolves classes through this class's loader rather than the default one
				// ObjectInputStream picks.
				return Class.forName(desc.getName(), false, ExtendedDatasource.class.getClassLoader());
			}
		})
		{
			DatasourceState state = (DatasourceState) ois.readObject();
			relinkPlatforms(state);
			return state;
		}
		catch (Exception e)
		{
			// Any failure, from I/O to a class that no longer matches, falls back to an empty
			// state so the datasource rediscovers.
			logger.warn(this + ": ignoring unreadable state cache " + file + ": " + e);
			return new DatasourceState();
		}
	}

	/** Give the cached objects the platforms of the module (a saved platform lost its tree). */
	private void relinkPlatforms(DatasourceState state)
	{
		// Deserialised platforms are separate copies, so each one is replaced by the query file's
		// platform of the same name, or by UNKNOWN when the type no longer has it.
		for (String typePath : state.getTypePaths())
		{
			Map<String, AnObject> objects = state.getObjects(typeForPath(typePath));
			for (AnObject o : objects.values())
			{
				if (o.getPlatform() != null && o.getPlatform() != Platform.UNKNOWN)
				{
					Platform p = getModule().getQueryFile().getPlatform(typePath, o.getPlatform().getName());
					o.setPlatform(p != null ? p : Platform.UNKNOWN);
				}
			}
		}
	}

	/** Save the cached state to the state file. */
	public synchronized void flushStateCache()
	{
		// The snapshot is taken under this instance's lock, so the file holds one consistent copy.
		DatasourceState snapshot = new DatasourceState(cachedValidState);
		File file = getStateFile();
		try
		{
			Files.createDirectories(file.getParentFile().toPath());
			// Writing to a .tmp sibling and then moving it over the target means a failed write
			// leaves the previous file intact.
			File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
			try (OutputStream out = new FileOutputStream(tmp); ObjectOutputStream oos = new ObjectOutputStream(out))
			{
				oos.writeObject(snapshot);
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			logger.warn(this + ": could not save the state cache " + file + ": " + e);
		}
		// Set even when saving failed, so later getDatasourceState calls return this snapshot
		// instead of rereading the file.
		persistedState = snapshot;
	}

	/** The type of the module with the path, or a detached type with that path. */
	protected ObjectType typeForPath(String typePath)
	{
		ObjectType t = getModule().getObjectHierarchy().getByPath(typePath);
		if (t == null)
		{
			// Builds a chain from an unnamed root, one type per non-empty segment, e.g. "a/b"
			// gives root -> a -> b.
			t = new ObjectType("", null);
			for (String name : typePath.split("/"))
			{
				if (!name.isEmpty())
				{
					t = new ObjectType(name, t);
				}
			}
		}
		return t;
	}

	/** The types of the state that the module no longer discovers (none for a null state). */
	public Collection<ObjectType> getDeletedTypes(DatasourceState state)
	{
		List<ObjectType> ret = new ArrayList<ObjectType>();
		if (state == null)
		{
			return ret;
		}
		Set<String> current = new HashSet<String>();
		for (ObjectType t : getModule().getObjectHierarchy())
		{
			// Only persistent types count as current, so a state type that is no longer persistent
			// is reported as deleted.
			if (t.isPersistent())
			{
				current.add(t.getPath());
			}
		}
		for (String typePath : state.getTypePaths())
		{
			if (!current.contains(typePath))
			{
				ret.add(typeForPath(typePath));
			}
		}
		return ret;
	}

	/** Work out which of the objects support which of the type's metrics. */
	public void populateMetricSupport(ObjectType type, Map<String, AnObject> objects)
	{
		// Uses the datasource's variables without object properties; the result replaces the
		// type's previous entry.
		metricSupport.put(type.getPath(),
				DataUtils.createMetricSupportMap(type, objects, getModule(), getSchema(), getDatasourceProps(null, null, false)));
	}

	public void removeMetricSupport(ObjectType type)
	{
		metricSupport.remove(type.getPath());
	}

	/** Metric path to the objects of the type that support it (empty if unknown). */
	public Map<String, Set<AnObject>> getMetricSupport(ObjectType type)
	{
		Map<String, Set<AnObject>> ret = metricSupport.get(type.getPath());
		return ret == null ? Collections.<String, Set<AnObject>>emptyMap() : ret;
	}

	/**
	 * Compare the discovered objects of the type with the published ones; publish and cache them
	 * with the interval and summary types, recompute the metric support, and announce the objects
	 * added, updated (other platform or properties) and removed.
	 */
	public void discoverStateChanges(ObjectType type, Map<String, AnObject> discovered, Interval interval,
			Set<String> summaryTypes, List<String> errors)
	{
		// Objects are matched by key; e.g. published {a, b} and discovered {b', c}, with b' on
		// another platform, give added [c], updated [b'] and removed [a].
		Map<String, AnObject> old = publishedState.getObjects(type);
		if (old == null)
		{
			old = Collections.emptyMap();
		}
		List<AnObject> added = new ArrayList<AnObject>();
		List<AnObject> updated = new ArrayList<AnObject>();
		List<AnObject> removed = new ArrayList<AnObject>();
		for (Map.Entry<String, AnObject> e : discovered.entrySet())
		{
			AnObject before = old.get(e.getKey());
			if (before == null)
			{
				added.add(e.getValue());
			}
			else if (!sameObject(before, e.getValue()))
			{
				updated.add(e.getValue());
			}
		}
		for (Map.Entry<String, AnObject> e : old.entrySet())
		{
			if (!discovered.containsKey(e.getKey()))
			{
				removed.add(e.getValue());
			}
		}
		// Both states receive the same copy, independent of the caller's map; the interval and
		// summary types are replaced on every call, even without object changes.
		Map<String, AnObject> copy = new HashMap<String, AnObject>(discovered);
		cachedValidState.setObjects(type, copy);
		cachedValidState.setDataInterval(interval);
		cachedValidState.setSummaryTypes(summaryTypes);
		publishedState.setObjects(type, copy);
		publishedState.setDataInterval(interval);
		publishedState.setSummaryTypes(summaryTypes);
		// Metric support is rebuilt on any change, or the first time the type is seen since it was
		// cleared.
		if (!added.isEmpty() || !updated.isEmpty() || !removed.isEmpty() || !metricSupport.containsKey(type.getPath()))
		{
			populateMetricSupport(type, copy);
		}
		if (!added.isEmpty() || !updated.isEmpty() || !removed.isEmpty())
		{
			DatasourceSystemsUpdatedEvent ev = new DatasourceSystemsUpdatedEvent(this);
			if (!added.isEmpty())
			{
				ev.getSystemsAdded().put(type, added);
			}
			if (!updated.isEmpty())
			{
				ev.getSystemsUpdated().put(type, updated);
			}
			if (!removed.isEmpty())
			{
				ev.getSystemsRemoved().put(type, removed);
			}
			logger.info(this + ": " + type.getPath() + ": " + added.size() + " new, " + updated.size() + " updated, "
					+ removed.size() + " removed");
			// The event is raised only when something changed, with entries just for the non-empty
			// lists.
			throwEvent(ev, true);
		}
	}

	private static boolean sameObject(AnObject a, AnObject b)
	{
		String pa = a.getPlatform() == null ? null : a.getPlatform().getName();
		String pb = b.getPlatform() == null ? null : b.getPlatform().getName();
		// The key already matched, so only the platform name and the property maps are compared; a
		// platform that is null on both sides counts as equal.
		return java.util.Objects.equals(pa, pb) && a.getProperties().equals(b.getProperties());
	}

	/** True unless a filter of the type excludes it (its datasource condition is false). */
	public boolean passesAnyFilters(ObjectType type)
	{
		for (SqlQuery q : getModule().getQueryFile().getFilters(type.getPath()))
		{
			// Only type-level filters (empty metric path) with a non-blank datasource condition
			// are evaluated.
			if (!q.getMetricPath().isEmpty() || q.getDatasourceCondition() == null
					|| q.getDatasourceCondition().trim().isEmpty())
			{
				continue;
			}
			// A JavaScript engine is looked up for each filter; without one the filter is skipped,
			// so the type passes.
			javax.script.ScriptEngine engine = new javax.script.ScriptEngineManager().getEngineByName("javascript");
			if (engine == null)
			{
				logger.warn(this + ": no JavaScript engine to evaluate the filter of " + type.getPath());
				continue;
			}
			try
			{
				javax.script.Bindings bindings = engine.createBindings();
				for (Map.Entry<String, Object> e : getDatasourceProps(null, null, false).entrySet())
				{
					// Spaces and hyphens become underscores, e.g. "proxy host" is bound as
					// proxy_host.
					bindings.put(e.getKey().replace(' ', '_').replace('-', '_'), e.getValue());
				}
				Object ok = engine.eval(q.getDatasourceCondition(), bindings);
				// Only an exact Boolean false excludes the type; other results, and evaluation
				// errors logged at debug level, let it pass.
				if (Boolean.FALSE.equals(ok))
				{
					return false;
				}
			}
			catch (Exception e)
			{
				logger.debug(this + ": could not evaluate the filter of " + type.getPath() + ": " + e.getMessage());
			}
		}
		return true;
	}

	/** True if the data reaches into the last day (historical) or the last hour (real time). */
	public boolean isDataCurrent()
	{
		Interval ivl = databaseInterval;
		if (ivl == null || ivl.getEnd() == null)
		{
			return false;
		}
		// 3,600,000 ms for REALTIME, 86,400,000 ms otherwise; e.g. a historical end 23 hours ago
		// is current, while one 25 hours ago is not.
		long window = mode == UpdateMode.REALTIME ? 60L * 60 * 1000 : 24L * 60 * 60 * 1000;
		return ivl.getEnd().getTime() >= System.currentTimeMillis() - window;
	}

	// ------------------------------------------------------------------ scheduling

	/** The pool that runs the connects and refreshes of all datasources. */
	public ExecutorService getExecutor()
	{
		return executor;
	}

	/** Plan the next refresh (replacing a planned one); null plans none. */
	public synchronized void scheduleRefreshTask(RefreshType type)
	{
		if (refreshTask != null)
		{
			// cancel(false) lets a refresh already running finish; it only stops one that has not
			// yet started.
			refreshTask.cancel(false);
			refreshTask = null;
		}
		if (type == null)
		{
			return;
		}
		// Daily waits for the configured start time; other types use their fixed delay.
		long delay = type == RefreshType.Daily ? getDailyRefreshDelay() : type.getDelayMillis();
		logger.debug(this + ": next refresh (" + type + ") in " + delay / 1000 + " s");
		refreshTask = scheduler.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				// A one-shot task that runs on the scheduler thread; nothing here repeats it.
				refresh(false);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Until the next das.refresh.start.time ("H:mm") when it is set, else a day.
	 */
	private static long getDailyRefreshDelay()
	{
		String start = App.getConfig() == null ? null : App.getConfig().getRefreshStartTime();
		if (start == null || start.isEmpty())
		{
			return RefreshType.Daily.getDelayMillis();
		}
		// E.g. "3:30" at 10:00 sets today 03:30, which has passed, so a day is added and the delay
		// is 17.5 hours; "6" alone means 06:00. A non-numeric part throws NumberFormatException.
		String[] hm = start.split(":");
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
		next.set(Calendar.MINUTE, hm.length > 1 ? Integer.parseInt(hm[1].trim()) : 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		if (next.getTimeInMillis() <= System.currentTimeMillis())
		{
			next.add(Calendar.DATE, 1);
		}
		return next.getTimeInMillis() - System.currentTimeMillis();
	}

	// ------------------------------------------------------------------ Datasource

	/** Becoming connected publishes the cached state; becoming inactive withdraws everything. */
	@Override
	protected synchronized void moveToState(Status newStatus, boolean async, List<String> errors)
	{
		Status oldStatus = getStatus();
		// The cache is published only when arriving from a non-connected status other than
		// refreshing; going from refreshing back to connected keeps what discoverStateChanges
		// already published. A databaseInterval that is already set is kept.
		if (newStatus == Status.connected && oldStatus != Status.connected && oldStatus != Status.refreshing)
		{
			publishedState = new DatasourceState(cachedValidState);
			databaseInterval = databaseInterval != null ? databaseInterval : publishedState.getDataInterval();
		}
		else if (newStatus == Status.inactive)
		{
			// Going inactive empties what the data layer sees and drops all metric support;
			// cachedValidState is left for the next connect.
			publishedState = new DatasourceState();
			metricSupport.clear();
		}
		super.moveToState(newStatus, async, errors);
	}

	@Override
	protected void disconnect(boolean clearCache)
	{
		// The planned refresh is cancelled first, so none fires after disconnecting.
		scheduleRefreshTask(null);
		super.disconnect(clearCache);
	}

	@Override
	public void shutdown()
	{
		scheduleRefreshTask(null);
		super.shutdown();
	}

	/** Also deletes the state cache of the datasource. */
	@Override
	public void destroy()
	{
		scheduleRefreshTask(null);
		File f = getStateFile();
		// A failed delete is only logged, and destroy continues.
		if (f.exists() && !f.delete())
		{
			logger.warn(this + ": could not delete the state cache " + f);
		}
		super.destroy();
	}

	@Override
	public Set<AnObject> getObjects(ObjectType type)
	{
		Map<String, AnObject> objects = publishedState.getObjects(type);
		// A new set on each call, empty for a type that is not published.
		return objects == null ? new HashSet<AnObject>() : new HashSet<AnObject>(objects.values());
	}

	@Override
	public AnObject getObject(ObjectType type, String lowerCaseName)
	{
		Map<String, AnObject> objects = publishedState.getObjects(type);
		// The name is lower-cased again before the lookup, so mixed-case input also matches the
		// lower-case keys.
		return objects == null || lowerCaseName == null ? null : objects.get(lowerCaseName.toLowerCase());
	}

	@Override
	public Interval getInterval()
	{
		// The last discovered interval wins; the published state's interval is the fallback.
		return databaseInterval != null ? databaseInterval : publishedState.getDataInterval();
	}

	@Override
	public Collection<String> getSummaryTypes()
	{
		return publishedState.getSummaryTypes();
	}
}
