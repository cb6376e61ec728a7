/*
 * Checks the Regression fits. Each type must reproduce the curve it models, including when x
 * values are epoch millis. The edge cases are getIvlSize and getValue giving NaN before compute,
 * outside a fit's domain, or when too few points remain.
 */
package com.sl.surveyor.utils.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.DoubleUnaryOperator;

import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.Test;

class RegressionTest
{
	/**
	 * Builds n points at x0, x0+step and so on, with y = f(x). The series is sorted and refuses
	 * duplicate x values.
	 */
	private static XYSeries series(double x0, double step, int n, DoubleUnaryOperator f)
	{
		XYSeries s = new XYSeries("s", true, false);
		for (int i = 0; i < n; i++)
		{
			double x = x0 + i * step;
			s.add(x, f.applyAsDouble(x));
		}
		return s;
	}

	private static void assertFits(Regression r, XYSeries s, double x, double expected)
	{
		r.compute(s);
		// The tolerance is relative: one millionth of the expected value.
		assertEquals(expected, r.getValue(x).doubleValue(), Math.abs(expected) * 1e-6);
	}

	@Test
	void eachTypeFitsItsOwnCurve()
	{
		assertFits(new LinearRegression(), series(1, 1, 10, x -> 3 + 2 * x), 20, 43);
		assertFits(new ExponentialRegression(), series(1, 1, 10, x -> 5 * Math.exp(0.1 * x)), 15, 5 * Math.exp(1.5));
		assertFits(new LogarithmicRegression(), series(1, 1, 10, x -> 2 + 3 * Math.log(x)), 15, 2 + 3 * Math.log(15));
		assertFits(new PowerRegression(), series(1, 1, 10, x -> 2 * Math.pow(x, 1.5)), 15, 2 * Math.pow(15, 1.5));

		// daily points at epoch-millis x values
		double day = 86400000d;
		double t0 = 1.7e12;
		// With x around 1.7e12, y = 10 + days since t0, so 40 days after t0 the fit must give 50.
		assertFits(new LinearRegression(), series(t0, day, 30, x -> 10 + (x - t0) / day), t0 + 40 * day, 50);
		// Here y = e^(days/10), so 40 days after t0 the fit must give e^4.
		assertFits(new ExponentialRegression(), series(t0, day, 30, x -> Math.exp((x - t0) / day / 10)), t0 + 40 * day, Math.exp(4));
	}

	@Test
	void intervalSizeAndDomain()
	{
		XYSeries s = new XYSeries("s", true, false);
		s.add(0, 1);
		s.add(10, 2);
		s.add(13, 3);
		s.add(20, 4);
		Regression log = new LogarithmicRegression();
		assertTrue(Double.isNaN(log.getValue(5).doubleValue()), "NaN before compute");
		log.compute(s);
		// The gaps between x values are 10, 3 and 7, and the expected size 3 is the smallest of
		// them. An origin one step before x=0 lies at -3, where the log term would be log 0.
		assertEquals(3, log.getIvlSize());
		// the origin is one step before the first point
		assertTrue(Double.isNaN(log.getValue(-3).doubleValue()));
		assertTrue(!Double.isNaN(log.getValue(0).doubleValue()));

		// y <= 0 is outside the domain of the exponential fit; too few points left: NaN
		XYSeries negative = new XYSeries("n", true, false);
		negative.add(1, -1);
		negative.add(2, 5);
		Regression exp = new ExponentialRegression();
		exp.compute(negative);
		// Dropping (1,-1) leaves a single point, too few for a fit.
		assertTrue(Double.isNaN(exp.getValue(3).doubleValue()));

		// a single point has no gap
		XYSeries single = new XYSeries("1", true, false);
		single.add(5, 5);
		Regression lin = new LinearRegression();
		lin.compute(single);
		// With no gap the interval size stays Double.MAX_VALUE, and the fit gives NaN.
		assertEquals(Double.MAX_VALUE, lin.getIvlSize());
		assertTrue(Double.isNaN(lin.getValue(5).doubleValue()));
	}
}
