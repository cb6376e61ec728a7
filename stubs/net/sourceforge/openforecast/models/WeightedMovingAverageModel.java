// Stand-in for net.sourceforge.openforecast.models.WeightedMovingAverageModel (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Forecasts each step as the weighted mean of the steps before it: weights[0] weighs the latest,
 * weights[1] the one before, and so on (divided by the sum of the weights used). Until a full window
 * of earlier steps exists, the available ones are used; the first step forecasts itself. Past the end,
 * forecasts stand in for the missing observations.
 */
public class WeightedMovingAverageModel extends AbstractTimeSeriesModel
{
	private final double[] weights;
	/** the observations followed by the forecasts made so far past the end */
	private List<Double> series;
	/** how many forecasts past the end the series holds */
	private int extra;

	public WeightedMovingAverageModel(double[] weights)
	{
		if (weights == null || weights.length == 0)
			throw new IllegalArgumentException("A weighted moving average needs at least one weight");
		this.weights = weights.clone();
	}

	@Override
	public String getForecastType()
	{
		return "Weighted moving average";
	}

	@Override
	int parameterCount()
	{
		return weights.length;
	}

	@Override
	double[] fit(double[] y)
	{
		series = new ArrayList<Double>();
		extra = 0;
		double[] ret = new double[y.length];
		for (int i = 0; i < y.length; i++)
		{
			ret[i] = i == 0 ? y[0] : average(i);
			series.add(y[i]);
		}
		return ret;
	}

	@Override
	int firstForecast(int n)
	{
		return weights.length;
	}

	@Override
	double project(int h)
	{
		int n = series.size() - extra;
		while (extra < h)
		{
			series.add(average(series.size()));
			extra++;
		}
		return series.get(n + h - 1);
	}

	/** The weighted mean of the values before index end of the series. */
	private double average(int end)
	{
		double sum = 0, weight = 0, plain = 0;
		int used = Math.min(end, weights.length);
		for (int j = 0; j < used; j++)
		{
			double v = series.get(end - 1 - j);
			sum += weights[j] * v;
			weight += weights[j];
			plain += v;
		}
		return weight != 0 ? sum / weight : plain / used;
	}
}
