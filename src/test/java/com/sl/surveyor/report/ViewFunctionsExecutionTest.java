/*
 * Runs view XML through the application's ViewExecutionManager against SQL test data, with a
 * licence edition installed for the tests, and checks what get-object-data and linear-projection
 * produce. start and stop cover the whole class. The app starts in a shared temporary directory,
 * loads the data and installs the edition, and at the end licensing is reset and the app shut
 * down. run() wraps the XML in a save to "d", submits a job over "yesterday" and reads the result
 * back from the cache.
 */
package com.sl.surveyor.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.TestApp;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.impl.Cache;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.FunctionUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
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
	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception
	{
		TestApp.start(tmp);
		TestApp.useSqlTestData(tmp);
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Resetting the licence hook before shutdown keeps the edition installed here from leaking
		// beyond this class.
		TestApp.licensing("resetForTests");
		App.shutdown();
	}

	/** Runs the view and gives what it saved under "d". */
	private static Data run(String xml) throws Exception
	{
		ViewInfo view = new ViewInfo("v");
		// The save wrapper is what puts the result into the cache under "d".
		view.getInputs().add(FunctionUtils.getOuterFunction("<save key='d'>" + xml + "</save>"));
		Cache cache = new Cache();
		Map<String, Object> ctx = new HashMap<String, Object>();
		// save writes into the cache in the context under "__cache", which is also where run reads
		// the result.
		ctx.put("__cache", cache);
		ctx.put("interval", App.getIntervals().getInterval("yesterday"));
		// Waits at most 60 seconds. The page body is used only as the failure message when nothing
		// was saved.
		String page = App.getViewExecutionManager().submitNormalJob(view, ctx, "admin", null, null)
				.getResults(60, TimeUnit.SECONDS).getBodySection();
		assertTrue(cache.get("d") != null, page);
		return cache.get("d");
	}

	/**
	 * Each item becomes name=sum, sorted so the order of returned objects does not matter.
	 */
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
		// Without a selector both systems of the type are returned. With match='web*' only web1 is
		// left.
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
		// the interval (yesterday) ends at the start of today
		Calendar today = TestApp.yesterday();
		today.add(Calendar.DATE, 1);
		// Days from the interval's end to the last trend point, with 86,400,000 ms in a day. It
		// must equal projection='30' to within 0.01.
		double days = (trend.getLast().getDate().getTime() - today.getTimeInMillis()) / 86400000.0;
		assertEquals(30, days, 0.01, trend.toString());
		assertTrue(trend.getLast().getValue() > 20, "the trend rises");
	}
}
