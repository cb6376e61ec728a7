/*
 * Covers small helpers: TimeFormatter's duration text, MathUtils' standard deviation and
 * series-to-array conversion, and StringUtils.removeFormElements.
 */
package com.sl.surveyor.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.commons.math.stat.regression.SimpleRegression;
import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.Test;

class TimeFormatterAndMathUtilsTest
{
	@Test
	void millisToString()
	{
		// Below a second the unit is ms. From a second on, seconds carry three decimals and
		// minutes and seconds are zero-padded, so 3723456 ms reads 1h 02m 03.456s.
		assertEquals("850 ms", TimeFormatter.millisToString(850));
		assertEquals("3.456s", TimeFormatter.millisToString(3456));
		assertEquals("2m 03.456s", TimeFormatter.millisToString(123456));
		assertEquals("1h 02m 03.456s", TimeFormatter.millisToString(3723456));
	}

	@Test
	void standardDeviationIsTheSampleOne()
	{
		// The values have mean 5 and squared deviations summing to 32. Dividing by n-1 = 7 rather
		// than 8 makes this the sample deviation. One value or none gives 0.
		assertEquals(Math.sqrt(32d / 7), MathUtils.compute(new double[] { 2, 4, 4, 4, 5, 5, 7, 9 }, 512), 1e-12);
		assertEquals(0, MathUtils.compute(new double[] { 3 }, 512));
		assertEquals(0, MathUtils.compute(new double[0], 512));
	}

	@Test
	void seriesValuesFeedARegression()
	{
		XYSeries s = new XYSeries("s", true, true);
		s.add(1, 5);
		// The null y at x=2 is dropped, leaving (1,5) and (3,9). The slope is then (9-5)/(3-1) =
		// 2.
		s.add(2, null);
		s.add(3, 9);
		double[][] rows = MathUtils.getSeriesValues(s);
		assertEquals(2, rows.length);
		assertArrayEquals(new double[] { 3, 9 }, rows[1]);
		SimpleRegression r = new SimpleRegression();
		r.addData(rows);
		assertEquals(2, r.getSlope(), 1e-12);
	}

	@Test
	void removeFormElementsDropsAnEmptyCodeBlock()
	{
		assertEquals("ab", StringUtils.removeFormElements("a<pre id=\"code\"></pre>b"));
	}
}
