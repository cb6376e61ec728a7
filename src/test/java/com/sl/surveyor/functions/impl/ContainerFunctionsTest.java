/*
 * Tests the container functions and two of the das functions, all built from XML with
 * FunctionUtils.getOuterFunction. The static helpers series, names and ensureConfig are also used
 * by the chart and arima tests in this package. Before each test, the context's "__cache" holds
 * hit (one point, 1) and miss (one point, 2). A Nashorn engine is installed on App for the
 * javascript conditions and removed again after each test.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** then, else, do, for-each and save, evaluated on data held in the evaluation cache. */
class ContainerFunctionsTest
{
	private final Map<String, Object> ctx = new HashMap<String, Object>();
	private final Cache cache = new Cache();

	/**
	 * Points are one hour apart from a fixed epoch-millisecond base, so value i is dated base + i
	 * × 3600000; for example, three values span two hours.
	 */
	static Series series(String name, double... values)
	{
		Series s = new Series(name);
		for (int i = 0; i < values.length; i++)
		{
			s.addOrUpdate(new Date(1700000000000L + i * 3600000L), values[i]);
		}
		return s;
	}

	/**
	 * Casts to Array, so it only works on container results such as SeriesArray.
	 */
	static List<String> names(Data d)
	{
		List<String> ret = new ArrayList<String>();
		for (Data item : ((Array) d).getItems())
		{
			ret.add(item.getName());
		}
		return ret;
	}

	/**
	 * The function definitions read the application configuration when they load (the KPI
	 * datasource name), so an empty one is installed.
	 */
	static void ensureConfig() throws Exception
	{
		// Only installs a config when none is set, so one installed earlier in the same JVM is
		// kept; both streams are empty.
		if (App.getConfig() == null)
		{
			App.setConfig(new Config(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(new byte[0])));
		}
	}

	@BeforeEach
	void setUp() throws Exception
	{
		ensureConfig();
		ctx.put("__cache", cache);
		cache.put("hit", series("hit", 1));
		cache.put("miss", series("miss", 2));
		App.setJSEngine(new ScriptEngineManager().getEngineByName("nashorn"));
	}

	@AfterEach
	void tearDown()
	{
		App.setJSEngine(null);
	}

	@Test
	void forEachEvaluatesTheBodyForEveryItemWithTheItemInItsContext() throws Exception
	{
		SeriesArray list = new SeriesArray("list");
		list.add(series("a", 1));
		list.add(series("b", 1));
		list.add(series("c", 1));
		cache.put("list", list);
		// The body runs once per item, with the item bound to s for the javascript condition; the
		// results are collected in item order, giving miss, hit, miss.
		Data d = FunctionUtils.getOuterFunction("<for-each variable='s'><load key='list'/>"
				+ "<if engine-type='javascript' condition=\"s.getName() == 'b'\"><then><load key='hit'/></then>"
				+ "<else><load key='miss'/></else></if></for-each>").evaluate(ctx);
		assertTrue(d instanceof SeriesArray, d.getClass().getName());
		assertEquals(List.of("miss", "hit", "miss"), names(d));
		// The loop variable is removed from the context once the loop ends.
		assertNull(ctx.get("s"));
	}

	@Test
	void branchesAndLoopBodiesGiveTheResultsOfTheirInputs() throws Exception
	{
		// Evaluated alone, do, else and then return their input: one input gives its result, two
		// give a SeriesArray of both, and none throws EvaluationException.
		assertEquals("hit", FunctionUtils.getOuterFunction("<do><load key='hit'/></do>").evaluate(ctx).getName());
		assertEquals("miss", FunctionUtils.getOuterFunction("<else><load key='miss'/></else>").evaluate(ctx).getName());
		Data both = FunctionUtils.getOuterFunction("<then><load key='hit'/><load key='miss'/></then>").evaluate(ctx);
		assertTrue(both instanceof SeriesArray);
		assertEquals(List.of("hit", "miss"), names(both));
		assertThrows(EvaluationException.class, () -> FunctionUtils.getOuterFunction("<then/>").evaluate(ctx));
	}

	@Test
	void saveReturnsTheResultAndKeepsACopyForLaterLoads() throws Exception
	{
		Data saved = FunctionUtils.getOuterFunction("<save key='kept'><load key='hit'/></save>").evaluate(ctx);
		assertEquals("hit", saved.getName());
		Data kept = cache.get("kept");
		// save returns the evaluated result itself while the cache gets a separate copy with the
		// same single point, which a later load then reads.
		assertNotSame(saved, kept);
		assertEquals(1, kept.size());
		assertEquals("hit", FunctionUtils.getOuterFunction("<load key='kept'/>").evaluate(ctx).getName());
	}

	@Test
	void summarizeSeriesMaximumOfNegativeSeriesIsTheLargestValue() throws Exception
	{
		cache.put("low", series("low", -5, -2));
		cache.put("high", series("high", -3, -4));
		Series max = (Series) FunctionUtils.getOuterFunction("<summarize-series type='maximum'>"
				+ "<load key='low'/><load key='high'/></summarize-series>").evaluate(ctx);
		// The maximum is taken point by point: max(-5, -3) = -3 and max(-2, -4) = -2.
		assertEquals(-3, max.getAt(0).getValue());
		assertEquals(-2, max.getAt(1).getValue());
	}

	@Test
	void variableWithOnlyAnInputKeepsTheResultUnderItsName() throws Exception
	{
		// A variable with only an input element stores the input's result in the context under its
		// name.
		FunctionUtils.getOuterFunction("<variable name='x'><load key='hit'/></variable>").evaluate(ctx);
		Object x = ctx.get("x");
		assertTrue(x instanceof Series, String.valueOf(x));
		assertEquals("hit", ((Series) x).getName());
	}

	@Test
	void columnLayoutOfASingleEmptyArrayGivesAnEmptyTable() throws Exception
	{
		File home = App.getAppHome();
		// initVelocity runs while the app home points at src/main/webapp/WEB-INF, and the previous
		// home is restored straight after, so other tests see it unchanged.
		App.setAppHome(new File("src/main/webapp/WEB-INF"));
		App.initVelocity();
		App.setAppHome(home);
		cache.put("none", new SeriesArray("none"));
		Data report = FunctionUtils.getOuterFunction("<report template='%column-layout:2%'><load key='none'/></report>").evaluate(ctx);
		assertEquals("<table></table>", ((Html) report).getBodySection());
	}

	@Test
	void daysToFullSkipsAGrowingFileSystemWithoutTotalSpace() throws Exception
	{
		SeriesArray used = new SeriesArray("used");
		used.add(series("/var", 1, 2, 3));
		used.add(series("/", 5, 5));
		SeriesArray total = new SeriesArray("total");
		total.add(series("/", 10, 10));
		// /var has a used series but no total series, so only "/" appears in the result, with a
		// final value of 400 for its flat usage of 5 out of 10.
		SeriesArray days = ((DasFileSystemHealthAndRiskFunction) FunctionUtils.getOuterFunction("<das-filesystem-health-and-risk/>"))
				.getDaysToFullByFileSystem(used, total, new Date());
		assertEquals(1, days.getSize());
		assertEquals("/", days.getSeries(0).getObject().getName());
		assertEquals(400, days.getSeries(0).getLast().getValue());
	}

	@Test
	void hostAnalysisHoursStayWhenALaterServiceHasNone() throws Exception
	{
		DasGenerateAutoPredictPoliciesFunction f = (DasGenerateAutoPredictPoliciesFunction) FunctionUtils.getOuterFunction("<das-generate-autopredict-policies/>");
		Map<String, Pair<Integer, Integer>> hostToHours = new HashMap<String, Pair<Integer, Integer>>();
		// The first call records 28800 and 61200 for esx1; the second, with null hours for the
		// same host, must leave that pair in place.
		f.buildHostToAnalysisHourMap(hostToHours, new Pair<Integer, Integer>(28800, 61200), "esx1");
		f.buildHostToAnalysisHourMap(hostToHours, null, "esx1");
		assertEquals(28800, hostToHours.get("esx1").getFirst());
		assertEquals(61200, hostToHours.get("esx1").getSecond());
	}
}
