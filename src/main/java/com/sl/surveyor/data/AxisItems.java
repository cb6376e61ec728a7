/*
 * Copies the x and y values of a JFreeChart XYSeries into two arrays, once, at construction.
 */
package com.sl.surveyor.data;

import org.jfree.data.xy.XYSeries;

/** The x and y values of a series as two index-aligned arrays. */
public class AxisItems
{
	private final Number[] xValues;
	private final Number[] yValues;

	public AxisItems(XYSeries series)
	{
		int n = series.getItemCount();
		xValues = new Number[n];
		yValues = new Number[n];
		// Index i of both arrays holds item i of the series; later changes to the series are not
		// reflected here.
		for (int i = 0; i < n; i++)
		{
			xValues[i] = series.getX(i);
			yValues[i] = series.getY(i);
		}
	}

	public Number[] getXValues()
	{
		return xValues;
	}

	public Number[] getYValues()
	{
		return yValues;
	}
}
