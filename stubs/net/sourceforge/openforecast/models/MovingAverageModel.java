// Stand-in for net.sourceforge.openforecast.models.MovingAverageModel (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast.models;

import java.util.Arrays;

/** Forecasts each step as the plain mean of the period steps before it (see WeightedMovingAverageModel). */
public class MovingAverageModel extends WeightedMovingAverageModel
{
	public MovingAverageModel(int period)
	{
		super(equalWeights(period));
	}

	private static double[] equalWeights(int period)
	{
		if (period < 1)
			throw new IllegalArgumentException("A moving average needs a period of at least 1");
		double[] w = new double[period];
		Arrays.fill(w, 1.0);
		return w;
	}

	@Override
	public String getForecastType()
	{
		return "Moving average";
	}

	@Override
	int parameterCount()
	{
		return 1;
	}
}
