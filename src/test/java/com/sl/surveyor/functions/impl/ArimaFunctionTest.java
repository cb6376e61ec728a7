/*
 * Tests the arima function over a series held in the evaluation cache, which only runs when
 * forecasting is licensed. Without a licence, evaluation throws LicenseCapabilityException.
 * Licensing.init is then pointed at a key file that does not exist in a temp directory, and a test
 * hook installs an edition. The finally block resets licensing, so later tests start unlicensed
 * again.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sl.surveyor.TestApp;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.Licensing;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArimaFunctionTest
{
	@Test
	void arimaForecastsEverySeriesAheadWhenForecastingIsLicensed(@TempDir File dir) throws Exception
	{
		ContainerFunctionsTest.ensureConfig();
		// 48 hourly points on a line of slope 2 with a ±0.1 zigzag; the last point, i = 47, is
		// 93.9, so the next three are expected near 96, 98 and 100.
		double[] trend = new double[48];
		for (int i = 0; i < trend.length; i++)
		{
			trend[i] = 2 * i + (i % 2 == 0 ? 0.1 : -0.1);
		}
		Cache cache = new Cache();
		cache.put("s", ContainerFunctionsTest.series("s", trend));
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("__cache", cache);
		Function f = FunctionUtils.getOuterFunction("<arima projection='0.125' summary-type='3600'><load key='s'/></arima>");
		assertThrows(LicenseCapabilityException.class, () -> f.evaluate(ctx));

		// no key file: the edition comes from the test hook
		Licensing.init(new File(dir, "license.key"), "Surveyor", new Date());
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		try
		{
			SeriesArray result = (SeriesArray) f.evaluate(ctx);
			// The result holds the input series first and the forecast second, named with a
			// "(forecast)" suffix.
			assertEquals(2, result.size());
			Series forecast = result.getSeries(1);
			assertEquals("s(forecast)", forecast.getName());
			assertEquals(3, forecast.size());
			long last = ((Series) cache.get("s")).getLast().getDate().getTime();
			for (int k = 0; k < 3; k++)
			{
				// Forecast points continue one hour apart after the last input date, matching
				// summary-type 3600.
				assertEquals(last + (k + 1) * 3600000L, forecast.getAt(k).getDate().getTime());
				assertEquals(96 + 2 * k, forecast.getAt(k).getValue(), 1.0);
			}
			// a seasonal model carries the pattern of the season on
			cache.put("w", ContainerFunctionsTest.series("w", 1, 5, 3, 1, 5, 3, 1, 5, 3, 1, 5, 3, 1, 5, 3));
			Series seasonal = ((SeriesArray) FunctionUtils.getOuterFunction("<arima projection='0.125' summary-type='3600' order='0,0,0'"
					+ " seasonal-order='0,1,0,3' display-data='false'><load key='w'/></arima>").evaluate(ctx)).getSeries(0);
			assertEquals(1, seasonal.getAt(0).getValue(), 1e-9);
			assertEquals(5, seasonal.getAt(1).getValue(), 1e-9);
			assertEquals(3, seasonal.getAt(2).getValue(), 1e-9);
			// An order of two numbers instead of three is rejected when the function is evaluated.
			assertThrows(EvaluationException.class, () -> FunctionUtils.getOuterFunction(
					"<arima projection='1' order='1,0'><load key='s'/></arima>").evaluate(ctx));
		}
		finally
		{
			TestApp.licensing("resetForTests");
		}
	}
}
