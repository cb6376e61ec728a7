/*
 * Checks the forecasting function on six monthly points that lie on a straight line. The series is
 * loaded from a cache, the context carries an interval, and a licensed edition is installed
 * through the test hook.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sl.surveyor.TestApp;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.ReportIntervalDefinition;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.Licensing;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForecastingFunctionTest
{
	/**
	 * Returns midnight on the first of month m of 2024; clear() drops the current time, so equal
	 * months give equal dates.
	 */
	private static Date month(int m)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, m - 1, 1);
		return c.getTime();
	}

	/**
	 * Monthly points given as a summary type of 2592000 seconds: the forecast runs on the first of
	 * each calendar month, through the projection.
	 */
	@Test
	void monthlyPointsAreForecastByCalendarMonth(@TempDir File dir) throws Exception
	{
		ContainerFunctionsTest.ensureConfig();
		Series s = new Series("s");
		for (int m = 1; m <= 6; m++)
		{
			// The values 10, 20 … 60 are exactly linear, so a regression model reproduces the
			// line.
			s.addOrUpdate(month(m), 10 * m);
		}
		Cache cache = new Cache();
		cache.put("s", s);
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("__cache", cache);
		ctx.put("interval", new ReportIntervalDefinition(new IntervalDefinition("", "", month(1), month(7)), month(7)));
		Licensing.init(new File(dir, "license.key"), "Surveyor", new Date());
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		try
		{
			SeriesArray result = (SeriesArray) FunctionUtils.getOuterFunction("<forecasting forecasting-model='Regression'"
					+ " projection='61' summary-type='2592000' display-data='false'><load key='s'/></forecasting>").evaluate(ctx);
			Series forecast = result.getSeries(0);
			// Eight points are expected: the six data months plus two forecast months, July at 70
			// and August at 80, following 10 × month.
			assertEquals(8, forecast.size());
			for (int k = 0; k < 8; k++)
			{
				assertEquals(month(k + 1), forecast.getAt(k).getDate());
				assertEquals(10 * (k + 1), forecast.getAt(k).getValue(), 1e-6);
			}
		}
		finally
		{
			// The hook is reset in finally so that other tests see no installed edition.
			TestApp.licensing("resetForTests");
		}
	}
}
