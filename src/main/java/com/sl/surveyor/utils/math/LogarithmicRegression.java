/*
 * Applies a log transform to x, measured from an origin one step before the first point, and
 * leaves y untouched.
 */
package com.sl.surveyor.utils.math;

/**
 * y = a + b ln x. x is measured from one step before the first point, so every point of the
 * series lies in the domain; earlier x values give NaN.
 */
public class LogarithmicRegression extends Regression
{
	@Override
	protected double getOrigin(double firstX, double gap)
	{
		// E.g. firstX 100 and gap 10 give origin 90. When gap equals Double.MAX_VALUE, the origin
		// is firstX itself.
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
		return y;
	}

	@Override
	protected double untransformY(double ty)
	{
		return ty;
	}
}
