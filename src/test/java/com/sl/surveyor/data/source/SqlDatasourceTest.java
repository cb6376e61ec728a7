/*
 * Runs SqlDatasource against an in-memory Derby database named sqlds, shared by every connection
 * that uses the same URL within the JVM. The first test creates tables, connects and checks
 * discovery, the interval, series data, the raw-data cache, per-object data, metric support and
 * the cached state file. It drops its tables at the end so the next run can create them again. The
 * second test checks the delay that the daily refresh is scheduled with.
 */
package com.sl.surveyor.data.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlDatasourceTest
{
	/**
	 * create=true lets the first connection create the in-memory database; later connections reuse
	 * it by name.
	 */
	private static final String URL = "jdbc:derby:memory:sqlds;create=true";

	@TempDir
	File home;

	private static void sql(String... statements) throws Exception
	{
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
		{
			for (String s : statements)
			{
				st.execute(s);
			}
		}
	}

	/**
	 * A null id makes the type assign a new one; passing an existing id builds a datasource with
	 * that identity, which then finds that datasource's cached state.
	 */
	private SqlDatasource create(Module module, String id) throws Exception
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("name", "derby");
		props.put("url", URL);
		return (SqlDatasource) module.getDatasourceType().createDatasource(id, props);
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, because the status may become connected
	 * only after connect returns. If it never does, the assertion shows the datasource's messages.
	 */
	private static void awaitConnected(Datasource ds) throws InterruptedException
	{
		for (int i = 0; i < 200 && ds.getStatus() != Datasource.Status.connected; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(Datasource.Status.connected, ds.getStatus(), ds.getMessages().toString());
	}

	@Test
	void discoversObjectsAndReturnsSeriesFromTheDatabase() throws Exception
	{
		sql("CREATE TABLE hosts (name VARCHAR(20), os VARCHAR(20), site VARCHAR(20))",
				"CREATE TABLE samples (host VARCHAR(20), ts TIMESTAMP, val DOUBLE)",
				"INSERT INTO hosts VALUES ('web1', 'linux', 'paris'), ('db1', 'linux', 'oslo')",
				"INSERT INTO samples VALUES ('web1', '2024-01-01 10:00:00', 10), ('web1', '2024-01-01 11:00:00', 20),"
						+ " ('db1', '2024-01-01 10:00:00', 5)");
		// the metric support evaluates the module's filters with the application's JavaScript engine
		App.setJSEngine(new ScriptEngineManager().getEngineByName("javascript"));
		Module module = new Module(ModuleFixture.write(new File(home, "modules"), "sqlmod", false));
		SqlDatasource ds = create(module, null);
		ds.connect(true);
		awaitConnected(ds);

		// The v1 schema query selects from hosts, which exists here, so the schema resolves to v1.
		assertEquals("v1", ds.getSchema());
		// Discovery maps the "system" column to the name and "platform" to a node of the platform
		// tree, so linux is also a unix. The extra column site becomes a property.
		AnObject web1 = ds.getObject(ObjectType.SYSTEM, "web1");
		assertEquals("paris", web1.getProperty("site"));
		assertEquals("linux", web1.getPlatform().getName());
		assertTrue(web1.getPlatform().isA("unix"));
		assertEquals(2, ds.getObjects(ObjectType.SYSTEM).size());
		Interval ivl = ds.getInterval();
		assertNotNull(ivl);

		Metric busy = module.getMetrics(ObjectType.SYSTEM).getByPath("/cpu/busy");
		// web1 has two rows, 10 and 20, so the series holds two points with a sum of 30.
		Series s = (Series) ds.getData(web1, ivl, busy, new HashMap<String, Object>());
		assertEquals(2, s.size());
		assertEquals(30.0, s.getSum(), 0.001);
		// cacheable: a second request is answered from the raw-data cache
		sql("DELETE FROM samples WHERE host = 'web1'");
		assertSame(s, ds.getData(web1, ivl, busy, new HashMap<String, Object>()));
		ds.clearCache();
		Data cleared = ds.getData(web1, ivl, busy, new HashMap<String, Object>());
		assertEquals(0, cleared.size());

		// web1 now has no rows, so the map holds only db1, with its single value 5.
		Map<AnObject, Data> byObject = ds.getObjectData(Arrays.asList(web1, ds.getObject(ObjectType.SYSTEM, "db1")),
				ObjectType.SYSTEM, busy, ivl, new HashMap<String, Object>());
		assertEquals(1, byObject.size());
		assertEquals(5.0, byObject.values().iterator().next().getSum(), 0.001);
		assertTrue(ds.getMetricSupport(ObjectType.SYSTEM).get("/cpu/busy").contains(web1));

		// The discovered state is cached: a new instance publishes it as soon as it connects.
		assertTrue(new File(home, "cache/" + ds.getId() + ".state").isFile());
		ds.disconnect();
		SqlDatasource again = create(module, ds.getId());
		// With the same id, connect(false) is connected at once and serves db1's site from the
		// cached state.
		again.connect(false);
		assertEquals(Datasource.Status.connected, again.getStatus());
		assertEquals("oslo", again.getObject(ObjectType.SYSTEM, "db1").getProperty("site"));
		again.disconnect();
		// Dropping the tables lets a later run in the same JVM create them again.
		sql("DROP TABLE samples", "DROP TABLE hosts");
	}

	@Test
	void theDailyRefreshStartsAtTheSetStartTime() throws Exception
	{
		// The config is built from an empty stream, and the finally block sets it back to null.
		App.setConfig(new Config(new ByteArrayInputStream(new byte[0]), null));
		try
		{
			// Sets the start two hours ahead as "H:M", dropping seconds. For example, at 10:15:40
			// it sets "12:15", a delay of 119 min 20 s that getDelay truncates to 119, hence the
			// range 118 to 119.
			Calendar at = Calendar.getInstance();
			at.add(Calendar.HOUR_OF_DAY, 2);
			App.getConfig().setRefreshStartTime(at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
			SqlDatasource ds = create(new Module(ModuleFixture.write(new File(home, "modules"), "sqlmod", false)), null);
			ds.scheduleRefreshTask(RefreshType.Daily);
			// refreshTask is private in ExtendedDatasource, so the scheduled future is read by
			// reflection.
			Field task = ExtendedDatasource.class.getDeclaredField("refreshTask");
			task.setAccessible(true);
			long minutes = ((ScheduledFuture<?>) task.get(ds)).getDelay(TimeUnit.MINUTES);
			// Called with null before the assertion, so this call still runs when the delay check
			// fails.
			ds.scheduleRefreshTask(null);
			assertTrue(minutes >= 118 && minutes < 120, Long.toString(minutes));
		}
		finally
		{
			App.setConfig(null);
		}
	}
}
