/*
 * Runs a module's SQL queries against one JDBC database and turns the results into a schema,
 * datasource properties, objects and metric data. Each query opens its own connection, runs
 * through executeQuery and comes back as a TableData with lower-case column names. connect detects
 * the schema, may publish a cached state at once, and hands off to refresh. refresh runs on the
 * executor, rediscovers the schema, interval and objects, publishes the result by moving the
 * status, and schedules the next run by RefreshType. getDataDirectly and getObjectData choose a
 * metric query by type, platform and schema, then shape its rows into the metric's data type.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.database.DatabaseSetup;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.util.Utils;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * A datasource that reaches a relational database over JDBC and runs its module's SQL queries
 * (Velocity templates over the query variables of {@link #getDatasourceProps}).
 * <p/>
 * The connection comes from the properties: "url" if set, else one built from "dbType" (derby or
 * postgres), "host", "port" and "database"; "user" and "password" log in, "connect timeout"
 * (seconds) limits the login.
 * <p/>
 * Result conventions (as for Web-API modules): a discovery query returns a column named after each
 * object type from the discovered type up to its top-level type (e.g. "system"), optionally
 * "platform", and further columns as properties; a series query returns "ts" (time) and "v"
 * (value), plus "instance" for a series array; an object-data query also returns the type columns.
 * Dates are read in UTC when the module's date storage format is UTC.
 */
public class SqlDatasource extends ExtendedDatasource
{
	private static final Logger logger = Logger.getLogger(SqlDatasource.class);

	private static final String VALUE_COLUMN = "v";
	private static final String DATE_COLUMN = "ts";
	private static final String INSTANCE_COLUMN = "instance";
	private static final String PLATFORM_COLUMN = "platform";

	@Override
	public void init(String id, Map<String, Object> createProps, DatasourceType type)
	{
		super.init(id, createProps, type);
		// Without a dbType, getJdbcUrl builds a Derby URL. This runs after super.init, so a value
		// that init set is kept.
		if (dbType == null)
		{
			dbType = "derby";
		}
	}

	// ------------------------------------------------------------------ JDBC

	/** The JDBC URL of the database. */
	String getJdbcUrl()
	{
		Object url = getProperties().get("url");
		if (url != null && !url.toString().trim().isEmpty())
		{
			return url.toString().trim();
		}
		String host = string("host");
		Object port = getProperties().get("port");
		String database = string("database");
		if ("postgres".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType))
		{
			return "jdbc:postgresql://" + host + (port == null ? "" : ":" + port) + "/" + database;
		}
		if (host == null || host.isEmpty())
		{
			return "jdbc:derby:" + database;
		}
		return "jdbc:derby://" + host + (port == null ? "" : ":" + port) + "/" + database;
	}

	/**
	 * Returns the property's value as a trimmed string, or null when it is unset.
	 */
	private String string(String name)
	{
		Object v = getProperties().get(name);
		return v == null ? null : v.toString().trim();
	}

	/** A new connection to the database, outside any pool; the caller closes it. */
	public Connection createConnectionDirectly() throws SQLException
	{
		Properties info = new Properties();
		// A blank user is left out. The password is passed untrimmed, even when it is empty.
		if (string("user") != null && !string("user").isEmpty())
		{
			info.setProperty("user", string("user"));
		}
		if (getProperties().get("password") != null)
		{
			info.setProperty("password", getProperties().get("password").toString());
		}
		Object timeout = getProperties().get("connect timeout");
		if (timeout instanceof Number && ((Number) timeout).intValue() > 0)
		{
			// DriverManager's login timeout is global to the JVM, so this value stays in force for
			// later logins too.
			DriverManager.setLoginTimeout(((Number) timeout).intValue());
		}
		// Every caller in this class closes the returned connection with try-with-resources.
		return DatabaseSetup.getConnection(getJdbcUrl(), info);
	}

	/** Run the SQL; a statement without a result set gives a table with its update count. */
	TableData executeQuery(String name, String sql) throws SQLException, InterruptedException
	{
		// The statement is added to the SQL history before it runs, so a failing statement is
		// listed too.
		addToSqlHistory(name, sql);
		try (Connection c = createConnectionDirectly(); Statement st = c.createStatement())
		{
			TableData ret;
			// execute returns true when the first result is a result set. Otherwise the update
			// count, for example 3 changed rows, becomes a one-row table with a "count" column.
			if (st.execute(sql))
			{
				try (ResultSet rs = st.getResultSet())
				{
					ret = toTable(name, rs);
				}
			}
			else
			{
				ret = new TableData(name);
				ret.addColumn("count", Integer.class);
				List<Object> row = new ArrayList<Object>();
				row.add(st.getUpdateCount());
				ret.addRow(row);
			}
			// JDBC calls do not react to interrupts, so the flag is checked once the query is
			// done. It is cleared before throwing so that the InterruptedException alone carries
			// the interruption.
			if (Thread.currentThread().isInterrupted())
			{
				Thread.interrupted();
				throw new InterruptedException("Reading SQL datasource " + getName() + " interrupted.");
			}
			return ret;
		}
	}

	private TableData toTable(String name, ResultSet rs) throws SQLException
	{
		TableData t = new TableData(name);
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		// Indexed from 1 like JDBC columns; slot 0 is unused.
		int[] kinds = new int[n + 1];
		for (int i = 1; i <= n; i++)
		{
			kinds[i] = md.getColumnType(i);
			// Labels are lower-cased so that the column conventions ("ts", "v", "instance",
			// "platform", type names) match whatever case the database returns.
			t.addColumn(md.getColumnLabel(i).toLowerCase(), columnClass(kinds[i]));
		}
		// The calendar tells getTimestamp which time zone the stored values are in. The JVM
		// default zone is used unless the module stores dates in UTC.
		Calendar cal = getModule().getDateStorageFormat() == Module.DateStorageFormat.UTC
				? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
		while (rs.next())
		{
			List<Object> row = new ArrayList<Object>(n);
			for (int i = 1; i <= n; i++)
			{
				row.add(read(rs, i, kinds[i], cal));
			}
			t.addRow(row);
		}
		return t;
	}

	private static Class<?> columnClass(int kind)
	{
		// BIGINT and exact decimals map to Double. Unlisted SQL types, such as VARCHAR or BLOB,
		// fall back to String.
		switch (kind)
		{
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return Integer.class;
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.REAL:
			return Double.class;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return Date.class;
		case Types.BOOLEAN:
		case Types.BIT:
			return Boolean.class;
		default:
			return String.class;
		}
	}

	private static Object read(ResultSet rs, int i, int kind, Calendar cal) throws SQLException
	{
		Object ret;
		// Switches on the mapped class name so that reading always stays in step with the column
		// class declared in toTable.
		switch (columnClass(kind).getSimpleName())
		{
		case "Integer":
			ret = rs.getInt(i);
			break;
		case "Double":
			ret = rs.getDouble(i);
			break;
		case "Date":
			Timestamp ts = rs.getTimestamp(i, cal);
			ret = ts == null ? null : new Date(ts.getTime());
			break;
		case "Boolean":
			ret = rs.getBoolean(i);
			break;
		default:
			ret = rs.getString(i);
			break;
		}
		// The primitive getters return 0 or false for SQL NULL; wasNull turns that back into null.
		return rs.wasNull() ? null : ret;
	}

	// ------------------------------------------------------------------ lifecycle

	/** Also checks that the database can be reached. */
	@Override
	public synchronized void test() throws Exception
	{
		// An exception from super.test ends the test before any connection is tried.
		super.test();
		// The connection is opened only to prove that login works, and is closed at once.
		try (Connection c = createConnectionDirectly())
		{
			logger.debug(this + ": connection test passed (" + c.getMetaData().getDatabaseProductName() + ")");
		}
	}

	/**
	 * Detect the schema, then publish the cached state (when not forced and there is one) and
	 * start a full discovery in the background. A connection failure makes the datasource inactive
	 * with an exception, or when forced puts it in error and plans a retry.
	 */
	@Override
	public synchronized void connect(boolean force) throws DatasourceException, InterruptedException
	{
		super.connect(force);
		addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Connecting"));
		try
		{
			// Schema and dynamic properties are set first, because every later query is chosen by
			// schema.
			setSchema(discoverSchema());
			setDynamicProperties(discoverDynamicProperties());
			DatasourceState state = getDatasourceState();
			// With a saved state and no force, that state is published right away and the
			// datasource is connected before the background refresh runs.
			if (!force && !state.isEmpty())
			{
				// Works on a copy so the saved state is untouched. Types no longer in the module
				// are cleared, and every type in the hierarchy gets at least an empty map.
				cachedValidState = new DatasourceState(state);
				for (ObjectType type : getDeletedTypes(cachedValidState))
				{
					cachedValidState.setObjects(type, null);
				}
				for (ObjectType type : getModule().getObjectHierarchy())
				{
					if (cachedValidState.getObjects(type) == null)
					{
						cachedValidState.setObjects(type, new HashMap<String, AnObject>());
					}
					populateMetricSupport(type, cachedValidState.getObjects(type));
				}
				databaseInterval = cachedValidState.getDataInterval();
				moveToState(Status.connected, true, null);
				addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Connected"));
			}
			// Passing Status.inactive as the old status makes the background run skip its status
			// change and schema rediscovery, since the schema was just found here.
			refresh(force, Status.inactive, true);
		}
		catch (InterruptedException ie)
		{
			// Rethrown as is, so callers see the interruption rather than a connection error.
			throw ie;
		}
		catch (Exception e)
		{
			logger.error("Exception while trying to connect to datasource '" + getName() + "' - " + e.getMessage());
			addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), "Connection error: " + e.getMessage()));
			// An unforced connect reports the failure to its caller. A forced one stays in error
			// and retries: after one hour (NoData) when no schema was found, otherwise after five
			// minutes (Inaccessible).
			if (!force)
			{
				moveToState(Status.inactive, true, null);
				throw new DatasourceException(e.getMessage(), e, this);
			}
			moveToState(Status.error, true, null);
			scheduleRefreshTask(e instanceof IllegalSchemaException ? RefreshType.NoData : RefreshType.Inaccessible);
		}
	}

	@Override
	public void disconnect()
	{
		// Leaves the status inactive, which the refresh runnable checks before publishing, and
		// forgets the data interval of the connection.
		super.disconnect(true);
		databaseInterval = null;
		addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Disconnected"));
	}

	@Override
	public void refresh(boolean full)
	{
		Status s = getStatus();
		// Does nothing while the datasource is inactive or a refresh or initialization is already
		// running, so refreshes started through this method do not overlap.
		if (s == Status.inactive || s == Status.refreshing || s == Status.initializing)
		{
			return;
		}
		refresh(false, s, full);
	}

	/**
	 * Rediscover in the background: the schema (a new one forces a full refresh), the data
	 * interval (a new one too), and on a full refresh the summary types and the objects of each
	 * persistent top-level type. A datasource not yet connected publishes the result by becoming
	 * connected; a connected one publishes the changes of each type. Then the next refresh is
	 * planned.
	 */
	protected void refresh(final boolean force, final Status oldStatus, final boolean fullRefresh)
	{
		// All the work runs on the executor and the caller returns at once. The runnable takes the
		// datasource lock only around publishing.
		getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				boolean doFullRefresh = fullRefresh;
				try
				{
					List<String> errors = new ArrayList<String>();
					// From error the status goes to initializing; from any other status except
					// inactive it goes to refreshing. A run started by connect (inactive) leaves
					// the status unchanged.
					if (oldStatus == Status.error)
					{
						moveToState(Status.initializing);
						addMessage(new EventMessage(EventMessage.Type.INFO, new Date(),
								"Refreshing while in error - attempting to re-initialize."), true);
					}
					else if (oldStatus != Status.inactive)
					{
						moveToState(Status.refreshing);
						addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Refresh started"), true);
					}
					// After connect the schema has just been detected, so it is not queried again.
					if (oldStatus != Status.inactive)
					{
						String oldSchema = getSchema();
						String newSchema = discoverSchema();
						setSchema(newSchema);
						setDynamicProperties(discoverDynamicProperties());
						if (!Utils.equals(oldSchema, newSchema))
						{
							addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "New schema detected: "
									+ (newSchema == null ? "" : newSchema) + ". Performing full refresh."));
							doFullRefresh = true;
						}
					}
					Interval newDataInterval = discoverInterval();
					// Compared with the published interval: new data at either end forces a full
					// rediscovery of the objects.
					if (!Utils.equals(getDatasourceState().getDataInterval(), newDataInterval))
					{
						doFullRefresh = true;
					}
					databaseInterval = newDataInterval;
					// Read after the schema and interval work. Connected or refreshing means
					// results are published per type as changes; otherwise the whole state is
					// built in cachedValidState.
					boolean wasConnected = getStatus() == Status.connected || getStatus() == Status.refreshing;
					if (doFullRefresh)
					{
						Set<String> newSummaryTypes = discoverSummaryTypes();
						// For types deleted from the module, a connected datasource first passes
						// an empty object map to discoverStateChanges. Then their metric support
						// and objects are dropped from both the cached and the published state.
						for (ObjectType type : getDeletedTypes(cachedValidState))
						{
							if (wasConnected)
							{
								discoverStateChanges(type, new HashMap<String, AnObject>(), newDataInterval, newSummaryTypes,
										errors);
							}
							removeMetricSupport(type);
							cachedValidState.setObjects(type, null);
							publishedState.setObjects(type, null);
						}
						// Only top-level types are discovered here; lower types are discovered on
						// demand through getAllObjects.
						for (ObjectType type : getModule().getObjectHierarchy().getChildren())
						{
							Map<String, AnObject> discovered = new HashMap<String, AnObject>();
							// A non-persistent type still goes through the publishing step below,
							// with an empty object map.
							if (type.isPersistent())
							{
								if (passesAnyFilters(type))
								{
									discoverObjects(type, null, errors, discovered);
								}
								else
								{
									errors.add(SqlDatasource.this + ": Filtered out Object-type (" + type.getPath()
											+ ") Discovery Queries");
								}
							}
							if (wasConnected)
							{
								discoverStateChanges(type, discovered, newDataInterval, newSummaryTypes, errors);
							}
							else
							{
								cachedValidState.setObjects(type, discovered);
								populateMetricSupport(type, discovered);
							}
						}
						cachedValidState.setDataInterval(newDataInterval);
						cachedValidState.setSummaryTypes(newSummaryTypes);
					}
					// Taking the datasource lock orders the status check and the publish against
					// this class's synchronized methods, such as connect.
					synchronized (SqlDatasource.this)
					{
						// a disconnect during the refresh ends it: nothing is saved or published after it
						if (getStatus() == Status.inactive)
						{
							return;
						}
						if (doFullRefresh)
						{
							// Only a full refresh changed cachedValidState, so only then is
							// flushStateCache called.
							flushStateCache();
						}
						moveToState(Status.connected, true, errors);
					}
					addMessage(new EventMessage(EventMessage.Type.INFO, new Date(),
							oldStatus == Status.inactive ? "Connected" : "Refresh complete"), oldStatus != Status.inactive);
				}
				catch (InterruptedException ie)
				{
					// An interrupt ends the run quietly: the status is not changed and no next
					// refresh is scheduled.
					return;
				}
				catch (Exception e)
				{
					logger.error("Error during discovery for datasource '" + getName() + "': " + e.getMessage());
					logger.debug("", e);
					// An unforced run whose datasource was disconnected in the meantime drops the
					// error without a message.
					if (!force && getStatus() == Status.inactive)
					{
						return;
					}
					addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), e.getMessage()));
					if (e instanceof IllegalSchemaException)
					{
						setSchema(null);
					}
					// Only an unforced first connect falls back to inactive; every other failure
					// leaves the datasource in error.
					moveToState(oldStatus != Status.inactive || force ? Status.error : Status.inactive, true, null);
				}
				// Reached after success or a handled failure, but not after an interrupt or an
				// early return. A realtime datasource with stale data polls again in 15 minutes,
				// otherwise the next refresh is in a day. In error it retries after six hours in
				// platform-discovery mode, otherwise after one hour.
				if (getStatus() == Status.error)
				{
					scheduleRefreshTask(getModule().isPlatformDiscoveryMode() ? RefreshType.Deprecated : RefreshType.NoData);
				}
				else if (getStatus() == Status.connected)
				{
					scheduleRefreshTask(mode == UpdateMode.REALTIME && !isDataCurrent() ? RefreshType.PollForExpectedData
							: RefreshType.Daily);
				}
			}
		});
	}

	// ------------------------------------------------------------------ discovery

	/**
	 * The first schema (in schema order) whose detection query runs and returns a row.
	 */
	protected String discoverSchema() throws IllegalSchemaException
	{
		// The queries are tried in order and the first one that returns at least one row wins. A
		// failing query, including a bad template, only moves on to the next one.
		List<SqlQuery> schemaQueries = getModule().getQueryFile().getSchemaDiscoveryQueries();
		if (schemaQueries.isEmpty())
		{
			IllegalSchemaException ex = new IllegalSchemaException("");
			ex.setMessage(this + ": No schema defined.");
			throw ex;
		}
		// The query variables, without an object or an interval, are shared by all detection
		// queries.
		Map<String, Object> props = getDatasourceProps(null, null, false);
		for (SqlQuery q : schemaQueries)
		{
			try
			{
				String sql = applyTemplate(getModule().getVelocityEngine(), q.getSql(), props, "schema-discovery for " + q.getSchema());
				if (executeQuery("schema " + q.getSchema(), sql).getRowCount() > 0)
				{
					logger.info(this + ": schema " + q.getSchema() + " was detected");
					return q.getSchema();
				}
			}
			catch (Exception e)
			{
				logger.debug(this + ": schema " + q.getSchema() + " not detected: " + e.getMessage());
			}
		}
		IllegalSchemaException ex = new IllegalSchemaException("");
		ex.setMessage(this + ": No schema detected.");
		throw ex;
	}

	/** The datasource properties from the first row of each datasource property query. */
	protected Map<String, Object> discoverDynamicProperties() throws InterruptedException
	{
		Map<String, Object> ret = new HashMap<String, Object>();
		Map<String, Object> props = getDatasourceProps(null, null, false);
		// A later query's column overwrites an earlier one with the same name, and rows after the
		// first are ignored.
		for (SqlQuery q : getModule().getQueryFile().getDatasourcePropQueriesToExecute(getSchema(), true))
		{
			try
			{
				TableData t = executeQuery(q.getQueryName(), applyTemplate(getModule().getVelocityEngine(), q.getSql(), props,
						"datasource property discovery " + q.getQueryName()));
				if (t.getRowCount() > 0)
				{
					for (int c = 0; c < t.getColumnCount(); c++)
					{
						ret.put(t.getColumnName(c), applyProcessors(t.getCell(0, c), t.getColumnName(c), t.getColumnClass(c),
								q.getProcessors()));
					}
				}
			}
			catch (SQLException | DatasourceException e)
			{
				// A failing property query is only logged, so the map returned may be only partly
				// filled.
				logger.warn(this + ": datasource property query " + q.getQueryName() + " failed: " + e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * The data interval from the interval query: the "start" and "end" columns of its first row,
	 * or else the earliest and latest time in its "ts" column.
	 */
	private Interval discoverInterval() throws DatasourceException, InterruptedException
	{
		// Unlike the summary-type and property steps, every failure here throws and fails the
		// whole refresh.
		SqlQuery q = getModule().getQueryFile().getIntervalDiscoveryQuery(getSchema());
		if (q == null)
		{
			throw new DatasourceException("Cannot find interval discovery.", this);
		}
		TableData t;
		try
		{
			t = executeQuery("interval", applyTemplate(getModule().getVelocityEngine(), q.getSql(),
					getDatasourceProps(null, null, false), "interval discovery for " + getSchema()));
		}
		catch (SQLException e)
		{
			throw new DatasourceException("Could not execute interval discovery for schema: " + getSchema(), e, this);
		}
		Date start = null;
		Date end = null;
		int startCol = t.getColumnNum("start");
		int endCol = t.getColumnNum("end");
		// Having both "start" and "end" columns takes precedence over "ts". Without them, "ts"
		// rows of 10:00, 09:00 and 11:00 give the interval 09:00 to 11:00.
		if (startCol >= 0 && endCol >= 0 && t.getRowCount() > 0)
		{
			start = toDate(t.getCell(0, startCol));
			end = toDate(t.getCell(0, endCol));
		}
		else
		{
			int ts = t.getColumnNum(DATE_COLUMN);
			for (int r = 0; ts >= 0 && r < t.getRowCount(); r++)
			{
				Date d = toDate(t.getCell(r, ts));
				if (d != null)
				{
					start = start == null || d.before(start) ? d : start;
					end = end == null || d.after(end) ? d : end;
				}
			}
		}
		// No rows, no "ts" column, or only null and non-date values leave no interval.
		if (start == null || end == null)
		{
			throw new DatasourceException("Invalid interval discovery: no values.", this);
		}
		return new Interval(start, end);
	}

	/**
	 * Numbers are read as epoch milliseconds. Strings and any other values give null, which the
	 * callers skip.
	 */
	private static Date toDate(Object o)
	{
		if (o instanceof Date)
		{
			return (Date) o;
		}
		if (o instanceof Number)
		{
			return new Date(((Number) o).longValue());
		}
		return null;
	}

	/** The values of the first column of the summary-types query. */
	private Set<String> discoverSummaryTypes() throws InterruptedException
	{
		// Keeps the first-seen order, dropping duplicates and nulls.
		Set<String> ret = new java.util.LinkedHashSet<String>();
		SqlQuery q = getModule().getQueryFile().getSummaryTypesQuery(getSchema());
		if (q == null)
		{
			return ret;
		}
		try
		{
			TableData t = executeQuery("summary types", applyTemplate(getModule().getVelocityEngine(), q.getSql(),
					getDatasourceProps(null, null, false), "summary-types query"));
			for (int r = 0; r < t.getRowCount(); r++)
			{
				Object v = t.getCell(r, 0);
				if (v != null)
				{
					ret.add(v.toString());
				}
			}
		}
		catch (SQLException | DatasourceException e)
		{
			// A failure gives an empty or partial set and does not fail the refresh.
			logger.warn(this + ": summary-types query failed: " + e.getMessage());
		}
		return ret;
	}

	/**
	 * Run the discovery queries of the type (below the top-level object, if given) and add the
	 * objects found to discovered, keyed by lower-case path. Objects found by several queries
	 * collect the properties of all of them.
	 */
	private void discoverObjects(ObjectType type, AnObject tlo, List<String> errors, Map<String, AnObject> discovered)
			throws InterruptedException
	{
		// Having no queries is recorded as an error, but the method still returns normally with
		// nothing discovered.
		List<SqlQuery> queries = getModule().getQueryFile().getDiscoveryQueriesToExecute(type.getPath(), getSchema(), true);
		if (queries.isEmpty())
		{
			errors.add(this + ": No object-type \"" + type.getPath() + "\" discovery queries are defined for schema: " + getSchema());
		}
		Map<String, Object> props = getDatasourceProps(tlo, null, false);
		// Parent objects are cached per type path, so rows that name the same parent share one
		// AnObject. A given top-level object is put in first so that children attach to it.
		Map<String, Map<String, AnObject>> parents = new HashMap<String, Map<String, AnObject>>();
		if (tlo != null)
		{
			Map<String, AnObject> top = new HashMap<String, AnObject>();
			top.put(tlo.getPath().toLowerCase(), tlo);
			parents.put(tlo.getType().getPath(), top);
		}
		for (SqlQuery q : queries)
		{
			String description = this + ": Object-type (" + type.getPath() + ": " + q.getQueryName() + ") Discovery Query";
			TableData t;
			try
			{
				t = executeQuery(q.getQueryName(), applyTemplate(getModule().getVelocityEngine(), q.getSql(), props, description));
			}
			catch (SQLException | DatasourceException e)
			{
				// A query that cannot run is skipped, and the other queries still contribute.
				errors.add(description + ": " + e.getMessage());
				logger.warn(description + ": " + e.getMessage());
				continue;
			}
			for (List<?> row : t)
			{
				try
				{
					addDiscoveredRow(type, q, t, row, discovered, parents);
				}
				catch (RuntimeException e)
				{
					// A bad row, such as one with a missing type column or a failing row
					// processor, ends that query's remaining rows; objects already added are kept.
					errors.add(description + ": " + e.getMessage());
					logger.warn(description + ": " + e.getMessage());
					break;
				}
			}
		}
		// Runs once all queries are done: objects with a blank name are dropped, and objects that
		// no row gave a platform get UNKNOWN.
		for (Iterator<AnObject> it = discovered.values().iterator(); it.hasNext();)
		{
			AnObject o = it.next();
			if (o.getName() == null || o.getName().trim().isEmpty())
			{
				it.remove();
			}
			else if (o.getPlatform() == null)
			{
				o.setPlatform(Platform.UNKNOWN);
			}
		}
	}

	/** Build (or extend) the object a discovery row describes. */
	private void addDiscoveredRow(ObjectType type, SqlQuery q, TableData t, List<?> row, Map<String, AnObject> discovered,
			Map<String, Map<String, AnObject>> parents)
	{
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (int c = 0; c < t.getColumnCount(); c++)
		{
			String col = t.getColumnName(c);
			// The column processors run on every value before the row processor sees it.
			values.put(col, applyProcessors(row.get(c), col, t.getColumnClass(c), q.getProcessors()));
		}
		List<String> names = new ArrayList<String>();
		Set<String> typeColumns = new HashSet<String>();
		// Walks from the discovered type up to the root, collecting the type columns leaf first.
		// For type database under system, the row (system=s1, database=d1) gives names [d1, s1]
		// and the key "s1/d1".
		for (ObjectType ty = type; ty != null && !ty.isRoot(); ty = ty.getParent())
		{
			String col = ty.getName().toLowerCase();
			typeColumns.add(col);
			if (!values.containsKey(col))
			{
				// Thrown as a RuntimeException so that discoverObjects stops the rest of this
				// query's rows.
				throw new IllegalArgumentException("the query does not return the required type column: " + col);
			}
			Object v = values.get(col);
			names.add(v == null ? "" : v.toString().trim());
		}
		// The lower-case key makes rows that differ only in case merge into one object.
		String key = pathOf(names).toLowerCase();
		AnObject existing = discovered.get(key);
		RowProcessorAction action = RowProcessorAction._add;
		if (q.getRowProcessor() != null)
		{
			// The script sees the row and may change it. _ignore drops the row, even for an object
			// that is already known.
			action = runDiscoveryRowProcessor(q, type, values, discovered, existing);
			if (action == RowProcessorAction._ignore)
			{
				return;
			}
		}
		AnObject obj = existing;
		if (obj == null)
		{
			// A new object is named after the leaf value, and its parent chain is built from the
			// remaining names.
			obj = new AnObject(names.get(0), type);
			if (names.size() > 1)
			{
				obj.setParent(parentObject(names.subList(1, names.size()), type.getParent(), parents));
			}
			discovered.put(key, obj);
		}
		else if (action == RowProcessorAction._replace)
		{
			for (String p : new ArrayList<String>(obj.getProperties().keySet()))
			{
				obj.removeProperty(p);
			}
		}
		for (Map.Entry<String, Object> v : values.entrySet())
		{
			String name = v.getKey();
			// Type columns identify the object and are never stored as properties.
			if (typeColumns.contains(name))
			{
				continue;
			}
			if (PLATFORM_COLUMN.equals(name))
			{
				// A null platform cell leaves the platform unchanged; a name the module does not
				// know gives UNKNOWN.
				if (v.getValue() != null)
				{
					Platform p = getModule().getQueryFile().getPlatform(type.getPath(), v.getValue().toString().trim());
					obj.setPlatform(p != null ? p : Platform.UNKNOWN);
				}
			}
			else if (action == RowProcessorAction._add)
			{
				// _add keeps the first value seen for a property, so the earlier query wins when
				// two queries return it.
				if (obj.getProperty(name) == null)
				{
					obj.setProperty(name, v.getValue());
				}
			}
			else if (action != RowProcessorAction._overwrite || v.getValue() != null)
			{
				// _update and _replace always write, nulls included; _overwrite skips null values.
				obj.setProperty(name, v.getValue());
			}
		}
	}

	/** Run a discovery row processor; it may change the row values and returns the action. */
	private RowProcessorAction runDiscoveryRowProcessor(SqlQuery q, ObjectType type, Map<String, Object> values,
			Map<String, AnObject> discovered, AnObject existing)
	{
		Binding binding = new Binding();
		for (RowProcessorAction a : RowProcessorAction.values())
		{
			// Each action constant is bound under its own name, such as _ignore, so the script can
			// return it as a bare identifier.
			binding.setVariable(a.name(), a);
		}
		for (Map.Entry<String, Object> v : values.entrySet())
		{
			// Row values are bound after the constants, so a column named like an action hides
			// that action.
			binding.setVariable(v.getKey(), v.getValue());
		}
		binding.setVariable(type.getPluralName(), discovered);
		// The matched object is bound as "existing" plus the capitalized type name; for type
		// database that is existingDatabase.
		binding.setVariable("existing" + Character.toUpperCase(type.getName().charAt(0)) + type.getName().substring(1), existing);
		binding.setVariable("platforms", getModule().getQueryFile());
		binding.setVariable("logger", ViewLogger.get() != null ? ViewLogger.get() : logger);
		binding.setVariable("datasource_name", getName());
		binding.setVariable("datasource_type", dbType);
		Object result;
		try
		{
			// A fresh shell and binding are used for every row, so no script variables carry over
			// between rows.
			result = new GroovyShell(SqlDatasource.class.getClassLoader(), binding).evaluate(q.getRowProcessor());
		}
		catch (RuntimeException e)
		{
			throw new IllegalArgumentException("row processor failed: " + e.getMessage(), e);
		}
		// Only the existing column names are read back, so a reassigned column changes the row
		// while new variables the script defines are ignored.
		for (String name : new ArrayList<String>(values.keySet()))
		{
			values.put(name, binding.getVariable(name));
		}
		// Only the result's text is matched, so a string such as "_update" works too. Null or any
		// other value means _add.
		if (result != null)
		{
			try
			{
				return RowProcessorAction.valueOf(result.toString());
			}
			catch (IllegalArgumentException e)
			{
				// not an action: the default applies
			}
		}
		return RowProcessorAction._add;
	}

	/** The parent object with the (leaf-first) names, created once per path. */
	private AnObject parentObject(List<String> names, ObjectType type, Map<String, Map<String, AnObject>> parents)
	{
		// For type table under database under system, the row names [t1, d1, s1] lead here with
		// [d1, s1] and type database, which yields d1 with parent s1.
		Map<String, AnObject> ofType = parents.get(type.getPath());
		if (ofType == null)
		{
			ofType = new HashMap<String, AnObject>();
			parents.put(type.getPath(), ofType);
		}
		String key = pathOf(names).toLowerCase();
		AnObject ret = ofType.get(key);
		// A top-level parent is first looked up among the datasource's own objects, so that
		// children attach to the published instance.
		if (ret == null && type.isTopLevel())
		{
			ret = getObject(type, key);
		}
		if (ret == null)
		{
			ret = new AnObject(names.get(0), type);
			if (names.size() > 1)
			{
				ret.setParent(parentObject(names.subList(1, names.size()), type.getParent(), parents));
			}
		}
		// Cached even when it was found through getObject, so later rows reuse it without another
		// lookup.
		ofType.put(key, ret);
		return ret;
	}

	/** The path of leaf-first names: ["c", "b", "a"] gives "a/b/c". */
	private static String pathOf(List<String> names)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = names.size() - 1; i >= 0; i--)
		{
			if (sb.length() > 0)
			{
				sb.append('/');
			}
			sb.append(names.get(i));
		}
		return sb.toString();
	}

	@Override
	public Collection<AnObject> getAllObjects(AnObject topLevelObject, ObjectType type)
	{
		// Top-level objects are already known from refresh. Lower types are discovered live on
		// each call, below the given top-level object.
		if (type.isTopLevel())
		{
			return getObjects(type);
		}
		Map<String, AnObject> discovered = new HashMap<String, AnObject>();
		List<String> errors = new ArrayList<String>();
		try
		{
			discoverObjects(type, topLevelObject, errors, discovered);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored, and whatever was discovered so far is returned.
			Thread.currentThread().interrupt();
		}
		for (String e : errors)
		{
			// Discovery errors are only logged at debug level here.
			logger.debug(e);
		}
		return discovered.values();
	}

	// ------------------------------------------------------------------ data

	@Override
	public Data getDataDirectly(AnObject tlo, Interval ivl, Metric metric, Map<String, Object> props)
			throws InterruptedException
	{
		// The caller's variables come first, and datasource variables with the same name overwrite
		// them. "summary" defaults to the string "false".
		Map<String, Object> queryProps = new HashMap<String, Object>(props == null ? new HashMap<String, Object>() : props);
		queryProps.putAll(getDatasourceProps(tlo, ivl, false));
		queryProps.put("bestFitInterval", new BestFitInterval());
		if (!queryProps.containsKey("summary"))
		{
			queryProps.put("summary", "false");
		}
		Platform platform = null;
		if (tlo != null)
		{
			// The same metric query serves one object and (getObjectData) several.
			queryProps.put("condition", new SqlOptimizer(java.util.Collections.singleton(tlo)));
			// The platform of the datasource's own copy of the object is preferred over the one
			// the passed object carries.
			AnObject own = getObject(tlo.getType(), tlo.getPath().toLowerCase());
			platform = own != null ? own.getPlatform() : tlo.getPlatform();
		}
		// Without an object, the query is looked up for the system type.
		String typePath = tlo == null ? ObjectType.SYSTEM.getPath() : tlo.getType().getPath();
		SqlQuery query = getModule().getQueryFile().getMetricQuery(typePath, platform, metric.getPath(), getSchema());
		if (query == null)
		{
			// When no query exists for this metric, platform and schema, the result is null rather
			// than an error.
			return null;
		}
		TableData table;
		try
		{
			table = executeQuery(metric.getPath(), applyTemplate(getModule().getVelocityEngine(), query.getSql(), queryProps,
					"query for " + metric.getPath()));
		}
		catch (SQLException e)
		{
			logger.warn(getName() + ": Unable to retrieve data for " + metric.getPath() + ": " + e.getMessage());
			throw new DatasourceException("Query for " + metric.getPath() + " failed: " + e.getMessage(), e, this);
		}
		Data ret;
		// With a row processor, the table is only column-processed and tagged, then passed whole
		// to the metric post-processor. Otherwise convert shapes it by the metric's data type.
		if (query.getRowProcessor() != null && !query.getRowProcessor().trim().isEmpty())
		{
			processColumns(table, query.getProcessors());
			table.setMetric(metric);
			table.setInterval(ivl);
			table.setObject(tlo);
			ret = processMetricPostProcessor(table, metric, query.getRowProcessor(), queryProps, ivl);
		}
		else
		{
			ret = convert(table, metric, ivl, tlo, query.getProcessors());
		}
		// Tagged again, because the post-processor may return a new Data.
		if (ret != null)
		{
			ret.setMetric(metric);
			ret.setInterval(ivl);
			ret.setObject(tlo);
		}
		return ret;
	}

	/** The table as a value of the metric's data type. */
	private Data convert(TableData table, Metric metric, Interval ivl, AnObject tlo,
			Map<String, LinkedHashMap<Pattern, Pattern>> procs)
	{
		Class<? extends Data> d = metric.getDataType();
		// Any data type other than series, series array and property data returns the table
		// itself, column-processed and renamed to the metric.
		if (d == Series.class)
		{
			Series s = new Series(metric.getName());
			s.setUnits(metric.getUnits());
			s.setSeries(readSeries(table, ivl, procs, table.getColumnNum(INSTANCE_COLUMN) < 0 ? null : ""));
			return s;
		}
		if (d == SeriesArray.class)
		{
			return readSeriesArray(table, metric, ivl, tlo, procs);
		}
		if (d == PropertyData.class)
		{
			PropertyData p = new PropertyData(metric.getName());
			// Every non-null cell becomes a property named after its column; with several rows, a
			// later row overwrites an earlier one.
			for (int r = 0; r < table.getRowCount(); r++)
			{
				for (int c = 0; c < table.getColumnCount(); c++)
				{
					Object v = table.getCell(r, c);
					if (v != null)
					{
						p.getProps().put(table.getColumnName(c), v.toString());
					}
				}
			}
			return p;
		}
		processColumns(table, procs);
		table.setName(metric.getName());
		return table;
	}

	private void processColumns(TableData t, Map<String, LinkedHashMap<Pattern, Pattern>> procs)
	{
		for (int c = 0; c < t.getColumnCount(); c++)
		{
			// Only columns that have processors are touched, and their cells are replaced in
			// place.
			if (procs.containsKey(t.getColumnName(c)))
			{
				for (int r = 0; r < t.getRowCount(); r++)
				{
					t.setCell(r, c, applyProcessors(t.getCell(r, c), t.getColumnName(c), t.getColumnClass(c), procs));
				}
			}
		}
	}

	/** The ("ts", "v") points of the rows (of the instance, when given) as a series. */
	private XYSeries readSeries(TableData t, Interval ivl, Map<String, LinkedHashMap<Pattern, Pattern>> procs, String instance)
	{
		// Points are sorted by time and duplicate times are not allowed. addPointToXYSeries gets
		// the interval and collects problem dates, which are logged once after the loop.
		XYSeries xy = new XYSeries(instance == null ? "" : instance, true, false);
		int ts = t.getColumnNum(DATE_COLUMN);
		int v = t.getColumnNum(VALUE_COLUMN);
		if (ts < 0 || v < 0)
		{
			addMessage(new EventMessage(EventMessage.Type.WARN, new Date(), "A series query must return '" + DATE_COLUMN
					+ "' and '" + VALUE_COLUMN + "' columns."));
			return xy;
		}
		List<Date> problemDates = new ArrayList<Date>();
		for (List<?> row : t)
		{
			Date date = toDate(row.get(ts));
			Object value = applyProcessors(row.get(v), VALUE_COLUMN, Double.class, procs);
			// Rows with no date, or with a non-numeric value after processing, are skipped.
			if (date != null && value instanceof Number)
			{
				addPointToXYSeries(new XYDataItem(date.getTime(), ((Number) value).doubleValue()), xy, date, ivl, problemDates);
			}
		}
		logProblemDates(problemDates);
		return xy;
	}

	private SeriesArray readSeriesArray(TableData t, Metric metric, Interval ivl, AnObject tlo,
			Map<String, LinkedHashMap<Pattern, Pattern>> procs)
	{
		SeriesArray ret = new SeriesArray(metric.getName());
		int inst = t.getColumnNum(INSTANCE_COLUMN);
		if (inst < 0)
		{
			addMessage(new EventMessage(EventMessage.Type.WARN, new Date(), "A series-array query must return an '"
					+ INSTANCE_COLUMN + "' column."));
			return ret;
		}
		// Rows are grouped by their processed, trimmed instance name in first-seen order; a null
		// instance goes into the group with the empty name.
		Map<String, TableData> byInstance = new LinkedHashMap<String, TableData>();
		for (List<?> row : t)
		{
			Object i = applyProcessors(row.get(inst), INSTANCE_COLUMN, String.class, procs);
			String name = i == null ? "" : i.toString().trim();
			TableData part = byInstance.get(name);
			if (part == null)
			{
				part = new TableData(name);
				for (int c = 0; c < t.getColumnCount(); c++)
				{
					part.addColumn(t.getColumnName(c), t.getColumnClass(c));
				}
				byInstance.put(name, part);
			}
			// Each row is copied, so the parts do not share row lists with the source table.
			part.addRow(new ArrayList<Object>(row));
		}
		for (Map.Entry<String, TableData> e : byInstance.entrySet())
		{
			Series s = new Series(e.getKey());
			s.setSeries(readSeries(e.getValue(), ivl, procs, e.getKey()));
			s.setMetric(metric);
			s.setInterval(ivl);
			s.setUnits(metric.getUnits());
			// Each series gets an instance object named after its instance, placed under the
			// top-level object.
			s.setObject(new AnObject(e.getKey(), ObjectType.INSTANCE, tlo));
			ret.add(s);
		}
		ret.removeEmpties();
		ret.updateStats();
		return ret;
	}

	/**
	 * Run each distinct query serving the objects' platforms once and split its rows by the type
	 * columns among the objects.
	 */
	@Override
	public Map<AnObject, Data> getObjectData(Collection<AnObject> objects, ObjectType type, Metric metric, Interval ivl,
			Map<String, Object> props) throws InterruptedException
	{
		Map<AnObject, Data> ret = new HashMap<AnObject, Data>();
		// With no objects, no query runs at all.
		if (objects == null || objects.isEmpty())
		{
			return ret;
		}
		Map<String, Object> queryProps = new HashMap<String, Object>(props == null ? new HashMap<String, Object>() : props);
		queryProps.putAll(getDatasourceProps(null, ivl));
		if (!queryProps.containsKey("summary"))
		{
			queryProps.put("summary", "false");
		}
		// This condition covers all the objects; it is replaced below by each query's own objects.
		queryProps.put("condition", new SqlOptimizer(objects));
		queryProps.put("bestFitInterval", new BestFitInterval());
		Map<String, Collection<AnObject>> sqlToObjects = new HashMap<String, Collection<AnObject>>();
		// Objects are grouped by platform and the queries made unique by SQL text. sqlToObjects is
		// filled with the objects each SQL serves.
		for (SqlQuery q : getUniqueQueries(type, metric.getPath(), groupObjectsByPlatform(toDatasourceSystems(objects)),
				sqlToObjects))
		{
			Collection<AnObject> queryObjects = sqlToObjects.get(q.getSql());
			addTypeQueryProps(type, queryObjects, queryProps);
			queryProps.put("condition", new SqlOptimizer(queryObjects));
			TableData table;
			try
			{
				table = executeQuery(metric.getPath(), applyTemplate(getModule().getVelocityEngine(), q.getSql(), queryProps,
						"object-data query for " + metric.getPath()));
			}
			catch (SQLException e)
			{
				throw new DatasourceException("Object-data query for " + metric.getPath() + " failed: " + e.getMessage(), e, this);
			}
			if (q.getRowProcessor() != null && !q.getRowProcessor().trim().isEmpty())
			{
				processColumns(table, q.getProcessors());
				table.setMetric(metric);
				table.setInterval(ivl);
				ret.putAll(processGetObjectMetricPostProcessor(table, metric, q.getRowProcessor(), queryProps, ivl));
				continue;
			}
			Map<String, AnObject> byPath = new HashMap<String, AnObject>();
			for (AnObject o : queryObjects)
			{
				byPath.put(o.getPath().toLowerCase(), o);
			}
			Map<AnObject, TableData> parts = new LinkedHashMap<AnObject, TableData>();
			for (List<?> row : table)
			{
				List<String> names = new ArrayList<String>();
				// The same leaf-first walk as in discovery, so the key built here matches the
				// lower-case object paths.
				for (ObjectType ty = type; ty != null && !ty.isRoot(); ty = ty.getParent())
				{
					int c = table.getColumnNum(ty.getName());
					if (c < 0)
					{
						throw new DatasourceException("The object-data query for " + metric.getPath()
								+ " does not return the type column " + ty.getName().toLowerCase(), this);
					}
					Object v = applyProcessors(row.get(c), ty.getName().toLowerCase(), String.class, q.getProcessors());
					names.add(v == null ? "" : v.toString().trim());
				}
				AnObject o = byPath.get(pathOf(names).toLowerCase());
				if (o == null)
				{
					// Rows for objects this query was not run for are dropped.
					continue;
				}
				// Rows are split into one table per object, with the source table's columns.
				TableData part = parts.get(o);
				if (part == null)
				{
					part = new TableData(metric.getName());
					for (int c = 0; c < table.getColumnCount(); c++)
					{
						part.addColumn(table.getColumnName(c), table.getColumnClass(c));
					}
					parts.put(o, part);
				}
				part.addRow(new ArrayList<Object>(row));
			}
			for (Map.Entry<AnObject, TableData> e : parts.entrySet())
			{
				// Each object's part is converted on its own, so a series-array metric gives one
				// array per object.
				Data d = convert(e.getValue(), metric, ivl, e.getKey(), q.getProcessors());
				d.setMetric(metric);
				d.setInterval(ivl);
				d.setObject(e.getKey());
				ret.put(e.getKey(), d);
			}
		}
		return ret;
	}

	/** The result of the SQL statement (a Velocity template over the query variables). */
	@Override
	public Data getSqlData(String sql, Interval ivl, Map<String, Object> queryProps) throws InterruptedException
	{
		// Datasource variables overwrite caller variables with the same name.
		Map<String, Object> props = new HashMap<String, Object>(queryProps == null ? new HashMap<String, Object>() : queryProps);
		props.putAll(getDatasourceProps(null, ivl, false));
		try
		{
			// The raw table is returned whatever the statement was; a statement that is not a
			// query gives the update-count table.
			TableData ret = executeQuery("sql", applyTemplate(getModule().getVelocityEngine(), sql, props, "get-sql-data"));
			ret.setInterval(ivl);
			return ret;
		}
		catch (SQLException e)
		{
			throw new DatasourceException("SQL failed on " + getName() + ": " + e.getMessage(), e, this);
		}
	}

	@Override
	public Data getWebApiData(String url, Interval ivl, Map<String, Object> queryProps) throws InterruptedException
	{
		throw new DatasourceException("The get-web-api-data function is not supported for SQL datasources.", this);
	}
}
