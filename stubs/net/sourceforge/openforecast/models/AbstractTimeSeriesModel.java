// Part of the stand-in for net.sourceforge.openforecast (OpenForecast, not on Maven Central): models that forecast a series step by step.
package net.sourceforge.openforecast.models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;

/**
 * A model of the observations as a series ordered by the time variable (or by their order in the data
 * set when it names none), one time unit per step. A point at or before the last observed time gets
 * the one-step forecast of the first observation at or after it; a later point gets the forecast that
 * many steps past the end.
 */
abstract class AbstractTimeSeriesModel extends AbstractForecastingModel
{
	private String timeVariable;
	private double[] times;
	/** fitted[i]: the forecast of observation i from the observations before it */
	private double[] fitted;

	/**
	 * Fits the model to y and returns the one-step forecasts of y (the first ones may only repeat what
	 * little came before); indicators are computed from index firstForecast(y.length) on.
	 */
	abstract double[] fit(double[] y);

	/** The first index whose fitted value is a true forecast. */
	abstract int firstForecast(int n);

	/** The forecast h (at least 1) steps past the last observation. */
	abstract double project(int h);

	@Override
	public void init(DataSet observed)
	{
		timeVariable = observed.getTimeVariable();
		List<double[]> rows = new ArrayList<double[]>();
		int pos = 0;
		for (DataPoint p : observed)
			rows.add(new double[] { time(p, pos++), p.getDependentValue() });
		if (rows.isEmpty())
			throw new IllegalArgumentException(getForecastType() + ": no observations");
		rows.sort(Comparator.comparingDouble(r -> r[0]));
		times = new double[rows.size()];
		double[] y = new double[rows.size()];
		for (int i = 0; i < y.length; i++)
		{
			times[i] = rows.get(i)[0];
			y[i] = rows.get(i)[1];
		}
		fitted = fit(y);
		computeAccuracy(y, fitted, firstForecast(y.length));
	}

	@Override
	public DataSet forecast(DataSet points)
	{
		if (fitted == null)
			throw new IllegalStateException(getForecastType() + ": init must come before forecast");
		int pos = 0;
		for (DataPoint p : points)
			p.setDependentValue(valueAt(time(p, pos++)));
		return points;
	}

	/** The forecast for time t. */
	double valueAt(double t)
	{
		double last = times[times.length - 1];
		if (t > last)
			return project((int) Math.max(1, Math.round(t - last)));
		for (int i = 0; i < times.length; i++)
		{
			if (times[i] >= t)
				return fitted[i];
		}
		return fitted[fitted.length - 1];
	}

	private double time(DataPoint p, int pos)
	{
		return timeVariable == null ? pos : p.getIndependentValue(timeVariable);
	}
}
