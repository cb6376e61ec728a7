/*
 * Turns a JFreeChart XYSeries into {x, y} rows and computes a sample standard deviation with
 * BigDecimal arithmetic rounded to a chosen number of significant digits.
 */
package com.sl.surveyor.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;

/**
 * Numeric helpers for the series functions.
 */
public final class MathUtils
{
	private MathUtils()
	{
	}

	/**
	 * The points of a series as {x, y} rows, the form that SimpleRegression.addData(double[][]) takes.
	 * Points without a y value are left out.
	 */
	public static double[][] getSeriesValues(XYSeries s)
	{
		List<double[]> rows = new ArrayList<double[]>(s.getItemCount());
		for (int i = 0; i < s.getItemCount(); i++)
		{
			Number y = s.getY(i);
			// Rows keep the series order, and the skipped null y values shorten the result, so its
			// length can be below getItemCount().
			if (y != null)
			{
				rows.add(new double[] { s.getX(i).doubleValue(), y.doubleValue() });
			}
		}
		return rows.toArray(new double[rows.size()][]);
	}

	/**
	 * The sample standard deviation (n-1) of the values, computed with the given number of
	 * significant digits. Fewer than two values give 0.
	 */
	public static double compute(double[] vals, int precision)
	{
		int n = vals.length;
		if (n < 2)
		{
			return 0;
		}
		// MathContext(0) means unlimited precision, and then a quotient that does not terminate,
		// such as 32/7, throws ArithmeticException; MathContext rejects a negative precision.
		MathContext mc = new MathContext(precision);
		BigDecimal sum = BigDecimal.ZERO;
		for (double v : vals)
		{
			// new BigDecimal(double) takes the exact binary value of v; a NaN or infinite value
			// throws NumberFormatException.
			sum = sum.add(new BigDecimal(v), mc);
		}
		BigDecimal mean = sum.divide(BigDecimal.valueOf(n), mc);
		BigDecimal squares = BigDecimal.ZERO;
		for (double v : vals)
		{
			BigDecimal d = new BigDecimal(v).subtract(mean, mc);
			squares = squares.add(d.multiply(d, mc), mc);
		}
		// Example: {2,4,4,4,5,5,7,9} has mean 5 and squares 32, so the variance is 32/7, about
		// 4.571, and the result is about 2.138.
		BigDecimal variance = squares.divide(BigDecimal.valueOf(n - 1), mc);
		return Math.sqrt(variance.doubleValue());
	}
}
