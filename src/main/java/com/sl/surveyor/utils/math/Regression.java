/*
 * Fits a least-squares straight line to one series after subclasses transform x and y, and maps
 * values back along that line. compute resets the fit, keeps only points whose y is present and
 * not NaN, and records the smallest positive x gap. It asks getOrigin where to shift x, then sums
 * the transformed pairs, dropping any that come out NaN or infinite, and solves for slope and
 * intercept. getValue applies the same shift and transform to a new x and untransforms the line's
 * value. compute must run before getValue, and each call replaces the previous fit.
 */
package com.sl.surveyor.utils.math;

import java.util.Arrays;

import org.jfree.data.xy.XYSeries;

/**
 * A least-squares trend fitted to the points of a series. Each subclass fits a straight line
 * y' = a + b x' to transformed values (for example x' = ln x) and maps it back.
 * <p>
 * The x values are epoch milliseconds, so they are shifted to an origin near the first point
 * before they are transformed.
 */
public abstract class Regression
{
	/** intercept and slope of the straight line in transformed space; NaN until fitted */
	protected double a = Double.NaN;
	protected double b = Double.NaN;

	/** the x that maps to 0 before the transformation */
	protected double origin;

	/**
	 * Starts at Double.MAX_VALUE so the first positive gap always replaces it; it stays there when
	 * all x values are equal or there is only one point.
	 */
	private double ivlSize = Double.MAX_VALUE;

	/**
	 * Fits the regression to the series. Points outside the domain of the transformation (for
	 * example y <= 0 for an exponential fit) are left out. With fewer than two usable points, or
	 * no spread in x, nothing is fitted and getValue returns NaN.
	 */
	public void compute(XYSeries s)
	{
		// Cleared first so a series that cannot be fitted leaves getValue returning NaN instead of
		// showing the fit of an earlier series.
		a = Double.NaN;
		b = Double.NaN;
		ivlSize = Double.MAX_VALUE;

		int count = s.getItemCount();
		double[] xs = new double[count];
		double[] ys = new double[count];
		// n counts the usable points; only the first n slots of xs and ys are filled, and they
		// stay paired by index.
		int n = 0;
		for (int i = 0; i < count; i++)
		{
			Number y = s.getY(i);
			if (y == null || Double.isNaN(y.doubleValue()))
			{
				continue;
			}
			xs[n] = s.getX(i).doubleValue();
			ys[n] = y.doubleValue();
			n++;
		}
		if (n == 0)
		{
			// Returning here matters, because sorted[0] below would fail on an empty copy.
			return;
		}

		// A sorted copy is used so xs keeps its pairing with ys; duplicate x values give a gap of
		// 0, which the test below skips. Example: x = 0, 1000, 1000, 3000 gives gaps 1000, 0 and
		// 2000, so ivlSize is 1000.
		double[] sorted = Arrays.copyOf(xs, n);
		Arrays.sort(sorted);
		for (int i = 1; i < n; i++)
		{
			double gap = sorted[i] - sorted[i - 1];
			if (gap > 0 && gap < ivlSize)
			{
				ivlSize = gap;
			}
		}
		// The smallest x is passed, not the first item, because the series need not be in x order;
		// by default the first point then reaches transformX as 0.
		origin = getOrigin(sorted[0], ivlSize);

		double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
		int used = 0;
		for (int i = 0; i < n; i++)
		{
			double tx = transformX(xs[i] - origin);
			double ty = transformY(ys[i]);
			// A transform that is undefined at a point returns NaN or an infinity here, and only
			// that point is dropped, not the whole fit.
			if (Double.isNaN(tx) || Double.isNaN(ty) || Double.isInfinite(tx) || Double.isInfinite(ty))
			{
				continue;
			}
			sumX += tx;
			sumY += ty;
			sumXX += tx * tx;
			sumXY += tx * ty;
			used++;
		}
		if (used < 2)
		{
			return;
		}
		double meanX = sumX / used;
		double meanY = sumY / used;
		// sxx and sxy are the centred sums Σ(x−mean)² and Σ(x−mean)(y−mean), found from the raw
		// sums. Example: tx = 0, 1, 2 and ty = 1, 3, 5 give sxx = 5 − 3 = 2 and sxy = 13 − 9 = 4,
		// so b = 2 and a = 3 − 2·1 = 1.
		double sxx = sumXX - used * meanX * meanX;
		double sxy = sumXY - used * meanX * meanY;
		// sxx is 0 when every used transformed x is equal, and rounding can push it slightly below
		// 0; either way no slope can be found.
		if (sxx <= 0)
		{
			return;
		}
		b = sxy / sxx;
		a = meanY - b * meanX;
	}

	/**
	 * The smallest positive gap between neighbouring x values of the fitted series, used as the step
	 * of the trend line; Double.MAX_VALUE when there is no such gap.
	 */
	public double getIvlSize()
	{
		return ivlSize;
	}

	/**
	 * The trend value at x, or Double.NaN before compute, when nothing could be fitted, or when x is
	 * outside the domain of the regression.
	 */
	public Number getValue(double x)
	{
		if (Double.isNaN(a) || Double.isNaN(b))
		{
			return Double.NaN;
		}
		// The same origin as in compute must be subtracted, or the fitted line would be evaluated
		// in a shifted frame.
		double tx = transformX(x - origin);
		if (Double.isNaN(tx) || Double.isInfinite(tx))
		{
			return Double.NaN;
		}
		return untransformY(a + b * tx);
	}

	/** the x that the transformation treats as 0, given the smallest x and the smallest gap */
	protected double getOrigin(double firstX, double gap)
	{
		// Shifting to the smallest x keeps epoch-millisecond values small before they are squared
		// in the sums; subclasses may override this to move the origin by the gap.
		return firstX;
	}

	/** x' from the shifted x; NaN outside the domain */
	protected abstract double transformX(double dx);

	/** y' from y; NaN outside the domain */
	protected abstract double transformY(double y);

	/** y from the fitted y' */
	protected abstract double untransformY(double ty);
}
