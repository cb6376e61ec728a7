package com.sl.surveyor.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.TestApp;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.ModuleFixture;
import com.sl.surveyor.functions.impl.Cache;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.FunctionUtils;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Views run by the program's ViewExecutionManager on a SQL datasource, behind the licence test hook. */
class ViewFunctionsExecutionTest
{
	private static final String URL = "jdbc:derby:memory:viewfns;create=true";

	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception
	{
		File appHome = TestApp.start(tmp);
		try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement())
		{
			st.execute("CREATE TABLE hosts (name VARCHAR(20), os VARCHAR(20), site VARCHAR(20))");
			st.execute("CREATE TABLE samples (host VARCHAR(20), ts TIMESTAMP, val DOUBLE)");
			st.execute("INSERT INTO hosts VALUES ('web1', 'linux', 'paris'), ('db1', 'linux', 'oslo')");
			st.execute("INSERT INTO samples VALUES ('web1', '2024-01-01 10:00:00', 10), ('web1', '2024-01-01 11:00:00', 20),"
					+ " ('db1', '2024-01-01 10:00:00', 5), ('db1', '2024-01-01 12:00:00', 7)");
		}
		SurveyorDataLayer dl = new SurveyorDataLayer(ModuleFixture.write(tmp.resolve("modules").toFile(), "sqlmod", false).getParentFile(), null);
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("name", "derby");
		props.put("url", URL);
		Datasource ds = dl.getModules().get("sqlmod").getDatasourceType().createDatasource(null, props);
		dl.addDatasource(ds);
		ds.connect(true);
		for (int i = 0; i < 200 && ds.getStatus() != Datasource.Status.connected; i++)
			Thread.sleep(50);
		App.setDataLayer(dl);
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
	}

	@AfterAll
	static void stop() throws Exception
	{
		TestApp.licensing("resetForTests");
		App.shutdown();
	}

	/** Runs the view and gives what it saved under "d". */
	private static Data run(String xml) throws Exception
	{
		ViewInfo view = new ViewInfo("v");
		view.getViewBody().getInputs().add(FunctionUtils.getOuterFunction("<save key='d'>" + xml + "</save>"));
		Cache cache = new Cache();
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("__cache", cache);
		ctx.put("interval", App.getIntervals().getInterval("yesterday"));
		ctx.put("baseDate", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02"));
		String page = App.getViewExecutionManager().submitNormalJob(view, ctx, "admin", null, null)
				.getResults(60, TimeUnit.SECONDS).getBodySection();
		assertTrue(cache.get("d") != null, page);
		return (Data) cache.get("d");
	}

	private static List<String> names(Data d)
	{
		List<String> ret = new ArrayList<String>();
		for (Data item : ((Array) d).getItems())
			ret.add(item.getName() + "=" + item.getSum());
		Collections.sort(ret);
		return ret;
	}

	@Test
	void getObjectDataFetchesTheObjectsOfItsTypeOrThoseItsSelectorPicks() throws Exception
	{
		assertEquals(List.of("db1=12.0", "web1=30.0"), names(run("<get-object-data object-type='/system' object-metric='/cpu/busy'/>")));
		assertEquals(List.of("web1=30.0"), names(run("<get-object-data object-type='/system' object-metric='/cpu/busy'>"
				+ "<selector name='system' match='web*'/></get-object-data>")));
	}

	@Test
	void linearProjectionShowsTheTrendProjectedAhead() throws Exception
	{
		Array result = (Array) run("<linear-projection projection='30'><get-object-data object-type='/system'"
				+ " object-metric='/cpu/busy'><selector name='system' match='web*'/></get-object-data></linear-projection>");
		// one projection per input series: without display-data, shadow or projected-value, the trend alone
		SeriesArray projection = (SeriesArray) result.getItems().get(0);
		assertEquals(1, projection.size());
		Series trend = projection.getSeries(0);
		// the interval (yesterday) ends at the start of 2024-01-02
		double days = (trend.getLast().getDate().getTime() - new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02").getTime()) / 86400000.0;
		assertEquals(30, days, 0.01, trend.toString());
		assertTrue(trend.getLast().getValue() > 20, "the trend rises");
	}
}
