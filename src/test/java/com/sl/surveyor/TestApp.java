package com.sl.surveyor;

import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.ModuleFixture;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.utils.Licensing;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/** The started application and the licence test hook, for the tests that need them. */
public final class TestApp
{
	private TestApp()
	{
	}

	/** A copy of the shipped app home in dir/folder/WEB-INF; a path holding "test_files" gives an in-memory internal database. */
	public static File copyAppHome(Path dir, String folder) throws Exception
	{
		File appHome = dir.resolve(folder + "/WEB-INF").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), appHome);
		return appHome;
	}

	public static void start(File appHome)
	{
		Properties p = new Properties();
		p.setProperty("app.dir", appHome.getPath());
		p.setProperty("app.webroot", appHome.getParent());
		p.setProperty("server.port", "8080");
		App.start(p, false);
	}

	/** Starts the application on a copy of the shipped app home with an in-memory internal database. */
	public static File start(Path dir) throws Exception
	{
		File appHome = copyAppHome(dir, "test_files");
		start(appHome);
		return appHome;
	}

	/** Licensing.installEditionForTests(edition) or resetForTests(), Licensing's test hooks. */
	public static void licensing(String method, Object... args) throws Exception
	{
		Method m = args.length == 0 ? Licensing.class.getDeclaredMethod(method)
				: Licensing.class.getDeclaredMethod(method, ProductEdition.class);
		m.setAccessible(true);
		m.invoke(null, args);
	}

	/** Resets the licence test hook and shuts the started application down. */
	public static void stop() throws Exception
	{
		licensing("resetForTests");
		if (App.getSchedulingService() != null)
			App.shutdown();
	}

	/** The start of yesterday, the day the test data of {@link #useSqlTestData} falls on. */
	public static Calendar yesterday()
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * Makes the application's data layer one datasource of the test SQL module (ModuleFixture) on an
	 * in-memory Derby database: systems web1 and db1, /cpu/busy yesterday 10, 20 (web1) and 5, 7 (db1).
	 */
	public static void useSqlTestData(Path dir) throws Exception
	{
		String url = "jdbc:derby:memory:testdata;create=true";
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement())
		{
			st.execute("CREATE TABLE hosts (name VARCHAR(20), os VARCHAR(20), site VARCHAR(20))");
			st.execute("CREATE TABLE samples (host VARCHAR(20), ts TIMESTAMP, val DOUBLE)");
			st.execute("INSERT INTO hosts VALUES ('web1', 'linux', 'paris'), ('db1', 'linux', 'oslo')");
			PreparedStatement ins = c.prepareStatement("INSERT INTO samples VALUES (?, ?, ?)");
			Object[][] samples = { { "web1", 10, 10.0 }, { "web1", 11, 20.0 }, { "db1", 10, 5.0 }, { "db1", 12, 7.0 } };
			for (Object[] sample : samples)
			{
				ins.setString(1, (String) sample[0]);
				ins.setTimestamp(2, new Timestamp(yesterday().getTimeInMillis() + (Integer) sample[1] * 3600000L));
				ins.setDouble(3, (Double) sample[2]);
				ins.execute();
			}
		}
		App.setDataLayer(sqlDataLayer(ModuleFixture.write(dir.resolve("modules").toFile(), "sqlmod", false), url));
	}

	/**
	 * A data layer of the modules beside the given SQL module, holding one connected datasource of
	 * that module on the given database.
	 */
	public static SurveyorDataLayer sqlDataLayer(File module, String url) throws Exception
	{
		SurveyorDataLayer dl = new SurveyorDataLayer(module.getParentFile(), null);
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("name", "derby");
		props.put("url", url);
		Datasource ds = dl.getModules().get("sqlmod").getDatasourceType().createDatasource(null, props);
		dl.addDatasource(ds);
		ds.connect(true);
		for (int i = 0; i < 200 && ds.getStatus() != Datasource.Status.connected; i++)
			Thread.sleep(50);
		return dl;
	}
}
