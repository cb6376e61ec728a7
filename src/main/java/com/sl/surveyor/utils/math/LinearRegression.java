/*
 * Identity transforms for both x and y, so the fit works on the raw values.
 */
package com.sl.surveyor.utils.math;

/**
 * y = a + b x
 */
public class LinearRegression extends Regression
{
	@Override
	protected double transformX(double dx)
	{
		return dx;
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
