/*
 * Checks the datasources screen's jobs through SurveyorDataLayer and ManageDataWindow's
 * MassDatasourceAction. Each test gets a fresh modules directory holding the sqlmod fixture, plus
 * a new data layer and JavaScript engine installed on App. Datasources point either at a Derby
 * in-memory database or at a PostgreSQL URL on a port that was just freed. The freed port tests
 * refused connections, forced connects, edits with and without a connection test, mass Copy,
 * Delete, Disconnect, Set Property, Refresh and Clear Cache. It also tests a Delete that waits for
 * a status event, SQL queries, a web-API module probed over a local HTTP server, and partial cache
 * clearing by interval.
 */
package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceException;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.data.source.ModuleFixture;
import com.sl.surveyor.interval.IntervalDefinition;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/** The jobs of the datasources screen, through the data layer and the window's mass actions. */
class ManageDataWindowTest
{
	/**
	 * The in-memory Derby database "mdw" is created on first connect and lives as long as the JVM,
	 * so tables made through sql() stay for later tests in the same run.
	 */
	private static final String URL = "jdbc:derby:memory:mdw;create=true";

	/**
	 * Milliseconds in a day, 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@TempDir
	File home;

	private SurveyorDataLayer dl;

	@BeforeEach
	void setUp() throws Exception
	{
		// A new modules directory for each test, so the data layer always starts with only the
		// sqlmod fixture.
		ModuleFixture.write(new File(home, "modules"), "sqlmod", false);
		dl = new SurveyorDataLayer(new File(home, "modules"), null);
		App.setDataLayer(dl);
		App.setJSEngine(new ScriptEngineManager().getEngineByName("javascript"));
	}

	/**
	 * Creates a datasource of sqlmod's type with just a name and a URL and registers it with the
	 * current data layer.
	 */
	private Datasource add(String name, String url) throws Exception
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("name", name);
		props.put("url", url);
		Datasource ds = dl.getModules().get("sqlmod").getDatasourceType().createDatasource(null, props);
		dl.addDatasource(ds);
		return ds;
	}

	/**
	 * The socket takes a free port and closes at the end of the try block, so the returned URL
	 * points at a port that nothing is expected to listen on.
	 */
	private static String refusedUrl() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return "jdbc:postgresql://localhost:" + s.getLocalPort() + "/none";
		}
	}

	/**
	 * Runs statements straight against the shared "mdw" database, outside any datasource.
	 */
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
	 * Polls up to 200 times at 50 ms, about 10 s in all, then asserts once more, so a condition
	 * still false at the end fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Starts an action on one datasource in a new window. The tests expect null when the action
	 * finished at once and the action itself while it still waits for a datasource's status.
	 */
	private ManageDataWindow.MassDatasourceAction act(String action, Datasource ds, String prop, Object value)
	{
		return new ManageDataWindow().new MassDatasourceAction(Collections.singleton(ds), action, prop, value).start();
	}

	@Test
	void theNewDatasourceDialogStoresTheTrimmedNameAndRefusesOneInUse() throws Exception
	{
		// "prod" is taken before the dialog opens, so the name check below has something to
		// reject.
		add("prod", URL);
		// manage_data_new.zul: the grid's rows, filled by the dialog from the type's properties
		Window w = new Window();
		Grid grid = new Grid();
		grid.setParent(w);
		Rows rows = new Rows();
		rows.setId("rows");
		rows.setParent(grid);
		NewDatasourceWindow dialog = new NewDatasourceWindow();
		// arg is a field of GenericAutowireComposer, so it is set through reflection to give the
		// dialog the sqlmod datasource type.
		Field arg = org.zkoss.zk.ui.util.GenericAutowireComposer.class.getDeclaredField("arg");
		arg.setAccessible(true);
		arg.set(dialog, Collections.singletonMap("datasource-type", dl.getModules().get("sqlmod").getDatasourceType()));
		// doAfterCompose fills the rows from the type's properties, which is what makes the "url"
		// and "name" fellows exist.
		dialog.doAfterCompose(w);
		((Textbox) w.getFellow("url")).setValue(URL);
		Textbox name = (Textbox) w.getFellow("name");
		// The name is trimmed before it is compared with names in use, so " prod " is refused with
		// WrongValueException.
		assertThrows(WrongValueException.class, () -> name.setValue(" prod "));
		name.setValue("  fresh  ");
		// The event argument is null because the handler only needs the fields. It leaves the new
		// datasource as the window's "datasource" attribute.
		dialog.onClick$okB(null);
		// the screen adds what the dialog hands back
		Datasource ds = (Datasource) w.getAttribute("datasource");
		dl.addDatasource(ds);
		assertSame(ds, dl.getDatasourceByName("fresh"));
		assertEquals("fresh", ds.getName());
		// "historical" is the mode the new datasource gets when the dialog leaves mode alone. The
		// unset "connect" attribute means no connect was asked for.
		assertEquals("historical", ds.getProperties().get("mode"));
		assertNull(w.getAttribute("connect"));
	}

	@Test
	void copyTakesTheFirstFreeNameAndDeleteRemovesTheCopy() throws Exception
	{
		Datasource prod = add("prod", URL);
		add("prod (1)", URL);
		// Upper case "PROD (2)" still blocks that name, so names are compared regardless of case
		// and the copy becomes "prod (3)".
		add("PROD (2)", URL);
		assertNull(act("Copy", prod, null, null));
		Datasource copy = dl.getDatasourceByName("prod (3)");
		// The copy keeps the original's properties, shown here by the URL.
		assertEquals(URL, copy.getProperties().get("url"));

		assertNull(act("Delete", copy, null, null));
		// Delete finishes at once for an offline datasource and removes it from the data layer.
		assertNull(dl.getDatasource(copy.getId()));
	}

	@Test
	void aRefusedConnectionIsReportedAndCanBeForced() throws Exception
	{
		Datasource ds = add("down", refusedUrl());
		// A refused connect without force throws DatasourceException and leaves the status
		// inactive.
		assertThrows(DatasourceException.class, () -> ds.connect(false));
		assertEquals(Datasource.Status.inactive, ds.getStatus());
		// "force online anyway?"
		ds.connect(true);
		// A forced connect keeps the datasource online in the error state despite the refusal.
		assertEquals(Datasource.Status.error, ds.getStatus());
		// an online datasource stays in the action until its status event shows it inactive
		ManageDataWindow.MassDatasourceAction disconnect = act("Disconnect", ds, null, null);
		assertNotNull(disconnect);
		assertEquals(Datasource.Status.inactive, ds.getStatus());
		// Processing ds once it is inactive completes the action, so process returns null.
		assertNull(disconnect.process(ds));
	}

	@Test
	void aDeleteWaitingForItsDatasourceLeavesAnotherDatasourceAlone() throws Exception
	{
		// online is forced into the error state so the Delete must wait for it, while other stays
		// offline.
		Datasource online = add("online", refusedUrl());
		online.connect(true);
		Datasource other = add("other", URL);
		ManageDataWindow w = new ManageDataWindow();
		// manage_data.zul's components, and a Delete waiting for the online datasource to go offline
		Object[][] fields = { { "eventLB", new Listbox() }, { "datasourcesLB", new Listbox() }, { "content", new Center() },
				{ "goB", new Button() },
				{ "massAction", w.new MassDatasourceAction(Collections.singleton(online), "Delete", null, null).start() } };
		for (Object[] f : fields)
		{
			Field field = ManageDataWindow.class.getDeclaredField((String) f[0]);
			field.setAccessible(true);
			field.set(w, f[1]);
		}
		Method handleEvent = ManageDataWindow.class.getDeclaredMethod("handleEvent", com.sl.surveyor.event.Event.class);
		handleEvent.setAccessible(true);
		// An event for other must not complete the Delete or touch other, even though other is
		// already inactive.
		handleEvent.invoke(w, new DatasourceStatusEvent(other, Datasource.Status.inactive, Datasource.Status.inactive,
				Collections.emptyList()));
		assertSame(other, dl.getDatasource(other.getId()));
		// The event for online carries error and inactive, which lets the waiting Delete go ahead
		// and remove online.
		handleEvent.invoke(w, new DatasourceStatusEvent(online, Datasource.Status.error, Datasource.Status.inactive,
				Collections.emptyList()));
		assertNull(dl.getDatasource(online.getId()));
	}

	@Test
	void setPropertyChangesEverySelectedDatasourceAndReconnectsTheOnlineOnes() throws Exception
	{
		// The scheduling service is started first because this action connects online datasources
		// again after the change.
		App.initSchedulingService();
		Datasource online = add("online", refusedUrl());
		online.connect(true);
		assertEquals(Datasource.Status.error, online.getStatus());
		Datasource offline = add("offline", URL);
		// Both datasources go into one Set Property action that sets "mode" to "realtime".
		assertNull(new ManageDataWindow().new MassDatasourceAction(Arrays.asList(online, offline), "Set Property", "mode",
				"realtime").start());
		assertEquals("realtime", online.getProperties().get("mode"));
		assertEquals("realtime", offline.getProperties().get("mode"));
		// taken offline for the change, then connected again (still refused)
		await(() -> online.getStatus() == Datasource.Status.error);
		assertEquals(Datasource.Status.inactive, offline.getStatus());
	}

	@Test
	void anEditIsTestedFirstAndCanBeForced() throws Exception
	{
		Datasource ds = add("edited", URL);
		Map<String, Object> props = new HashMap<String, Object>(ds.getProperties());
		String bad = refusedUrl();
		props.put("url", bad);
		// Passing true tests the new URL first, so a refused URL throws and the stored properties
		// keep the old URL.
		assertThrows(DatasourceException.class, () -> dl.updateDatasource(ds, props, true));
		assertEquals(URL, ds.getProperties().get("url"));
		// "force this update?"
		dl.updateDatasource(ds, props, false);
		assertEquals(bad, ds.getProperties().get("url"));
	}

	@Test
	void aQueryShowsItsRowsAndABadOneIsReported() throws Exception
	{
		// This datasource uses its own in-memory database, "mdwq", apart from the shared "mdw".
		Datasource ds = add("queried", "jdbc:derby:memory:mdwq;create=true");
		ds.getSqlData("CREATE TABLE t (a INT)", null, null);
		ds.getSqlData("INSERT INTO t VALUES (1), (2)", null, null);
		// Rows follow ORDER BY, so row 1, column 0 holds 2.
		TableData td = (TableData) ds.getSqlData("SELECT a FROM t ORDER BY a", null, new HashMap<String, Object>());
		assertEquals(Collections.singletonList("a"), td.getColumnNames());
		assertEquals(2, td.getRowCount());
		assertEquals(2, ((Number) td.getAt(1, 0)).intValue());
		// The unknown column b makes getSqlData throw DatasourceException rather than return data.
		assertThrows(DatasourceException.class, () -> ds.getSqlData("SELECT b FROM t", null, null));
	}

	@Test
	void aWebApiDatasourceIsTestedAgainstItsServer() throws Exception
	{
		// A web-API module is written to disk before activation, with webapi=true in
		// module.properties and a Groovy functions script that extends WebApiScriptAdapter.
		File dir = new File(home, "modules/webmod");
		dir.mkdirs();
		ModuleFixture.write(dir, "module.properties", "name=webmod\nfullname=Web\nversion=1.0\nwebapi=true\n");
		ModuleFixture.write(dir, "object-types.xml", "<object-types><type name='system'/></object-types>");
		ModuleFixture.write(dir, "queries.xml", "<queries><query kind='SCHEMAS' schema='v1'><sql>x</sql></query></queries>");
		ModuleFixture.write(dir, "functions.groovy", "class Script extends com.sl.surveyor.data.source.WebApiScriptAdapter {}");
		// Port 0 takes a free port. Only /ping has a handler, answering 200 with the 2-byte body
		// "ok", so any other path gets a 404 from HttpServer.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/ping", x -> {
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		server.start();
		try
		{
			dl.activateModule("webmod");
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("name", "web");
			props.put("host", "localhost");
			props.put("connectionTestUrl", "http://localhost:" + server.getAddress().getPort() + "/ping");
			Datasource ds = dl.getModules().get("webmod").getDatasourceType().createDatasource(null, props);
			dl.addDatasource(ds);
			// With the test flag on, the update probes connectionTestUrl, and /ping passes.
			dl.updateDatasource(ds, props, true);
			props.put("connectionTestUrl", "http://localhost:" + server.getAddress().getPort() + "/none");
			// /none has no handler, so the probe fails and the update throws DatasourceException.
			assertThrows(DatasourceException.class, () -> dl.updateDatasource(ds, props, true));
		}
		finally
		{
			// Stopping with a delay of 0 ends the server at once, even when an assertion failed.
			server.stop(0);
		}
	}

	@Test
	void refreshFindsNewObjectsAndClearingAnIntervalKeepsTheRestOfTheCache() throws Exception
	{
		// The current epoch time is cut to midnight UTC. For example, 129,600,000 ms (1.5 days)
		// minus 129,600,000 % 86,400,000 gives 86,400,000.
		long today = System.currentTimeMillis() - System.currentTimeMillis() % DAY;
		// The test expects hosts to supply the system objects and samples to supply the /cpu/busy
		// values. web1 has one sample taken now.
		sql("CREATE TABLE hosts (name VARCHAR(20), os VARCHAR(20), site VARCHAR(20))",
				"CREATE TABLE samples (host VARCHAR(20), ts TIMESTAMP, val DOUBLE)",
				"INSERT INTO hosts VALUES ('web1', 'linux', 'paris')",
				"INSERT INTO samples VALUES ('web1', CURRENT_TIMESTAMP, 10)");
		Datasource ds = add("live", URL);
		ds.connect(false);
		// connect(false) may finish after it returns, so the test waits for connected before
		// changing the data.
		await(() -> ds.getStatus() == Datasource.Status.connected);
		// db1 is added after the connect, so only the Refresh can find it and raise the count to
		// 2.
		sql("INSERT INTO hosts VALUES ('db1', 'linux', 'oslo')");
		assertNull(act("Refresh", ds, null, null));
		await(() -> ds.getObjects(ObjectType.SYSTEM).size() == 2);

		AnObject web1 = ds.getObject(ObjectType.SYSTEM, "web1");
		Metric busy = dl.getModules().get("sqlmod").getMetrics(ObjectType.SYSTEM).getByPath("/cpu/busy");
		// yesterday and now are adjacent whole days that don't overlap. yesterday ends 1 ms before
		// today's midnight, and now ends 1 ms before tomorrow's.
		Interval yesterday = new Interval(new Date(today - DAY), new Date(today - 1));
		Interval now = new Interval(new Date(today), new Date(today + DAY - 1));
		// These two fetches fill the cache, so later calls can compare instances against them.
		Data old = ds.getData(web1, yesterday, busy, new HashMap<String, Object>());
		Data current = ds.getData(web1, now, busy, new HashMap<String, Object>());
		assertNotNull(old);
		// With the samples deleted, any fetch that misses the cache shows through a new or empty
		// result.
		sql("DELETE FROM samples");
		// "Clear Interval...": only the cached data overlapping yesterday goes
		assertNull(act("Clear Cache", ds, null, new IntervalDefinition("", "", yesterday.getStart(), yesterday.getEnd())));
		// The same instance means today's data was still served from the cache.
		assertSame(current, ds.getData(web1, now, busy, new HashMap<String, Object>()));
		// A different instance means yesterday's entry was dropped and fetched again.
		assertTrue(old != ds.getData(web1, yesterday, busy, new HashMap<String, Object>()));
		// A null interval clears the whole cache, and today's refetch finds no rows because
		// samples is empty.
		assertNull(act("Clear Cache", ds, null, null));
		assertEquals(0, ds.getData(web1, now, busy, new HashMap<String, Object>()).size());
		// The datasource is disconnected at the end, but the tables stay in the shared "mdw"
		// database.
		ds.disconnect();
	}
}
