/*
 * Supplies the log transform of y and its inverse, exp, and leaves x untouched.
 */
package com.sl.surveyor.utils.math;

/**
 * y = a e^(b x), fitted as ln y = ln a + b x. Points with y <= 0 are left out.
 */
public class ExponentialRegression extends Regression
{
	@Override
	protected double transformX(double dx)
	{
		return dx;
	}

	@Override
	protected double transformY(double y)
	{
		// NaN stands for y <= 0, where the natural log is undefined.
		return y > 0 ? Math.log(y) : Double.NaN;
	}

	@Override
	protected double untransformY(double ty)
	{
		return Math.exp(ty);
	}
}
