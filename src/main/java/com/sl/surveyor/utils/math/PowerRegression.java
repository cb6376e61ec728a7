/*
 * Applies log transforms to both axes, with the x origin one step before the first point, and maps
 * fitted values back with exp.
 */
package com.sl.surveyor.utils.math;

/**
 * y = a x^b, fitted as ln y = ln a + b ln x. x is measured from one step before the first point;
 * points with y <= 0 are left out and earlier x values give NaN.
 */
public class PowerRegression extends Regression
{
	@Override
	protected double getOrigin(double firstX, double gap)
	{
		// Follows the same origin rule as LogarithmicRegression: firstX 100 with gap 10 gives 90.
		return gap == Double.MAX_VALUE ? firstX : firstX - gap;
	}

	@Override
	protected double transformX(double dx)
	{
		return dx > 0 ? Math.log(dx) : Double.NaN;
	}

	@Override
	protected double transformY(double y)
	{
		// NaN for y <= 0, since such a value has no logarithm.
		return y > 0 ? Math.log(y) : Double.NaN;
	}

	@Override
	protected double untransformY(double ty)
	{
		return Math.exp(ty);
	}
}
