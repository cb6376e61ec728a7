// Part of the stand-in for net.sourceforge.openforecast (OpenForecast, not on Maven Central): accuracy indicators shared by the models.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.ForecastingModel;

abstract class AbstractForecastingModel implements ForecastingModel
{
	private double aic = Double.NaN;
	private double bias = Double.NaN;
	private double mad = Double.NaN;
	private double mape = Double.NaN;
	private double mse = Double.NaN;
	private double sae = Double.NaN;

	/** The number of fitted parameters, for the AIC. */
	abstract int parameterCount();

	/** Computes the indicators from the in-sample forecasts predicted[i] of actual[i], i = from .. length-1. */
	void computeAccuracy(double[] actual, double[] predicted, int from)
	{
		int n = 0;
		int nPercent = 0;
		double sumErr = 0, sumAbs = 0, sumSq = 0, sumPercent = 0;
		for (int i = from; i < actual.length; i++)
		{
			double e = predicted[i] - actual[i];
			if (Double.isNaN(e))
				continue;
			n++;
			sumErr += e;
			sumAbs += Math.abs(e);
			sumSq += e * e;
			if (actual[i] != 0)
			{
				nPercent++;
				sumPercent += Math.abs(e / actual[i]);
			}
		}
		bias = n == 0 ? Double.NaN : sumErr / n;
		mad = n == 0 ? Double.NaN : sumAbs / n;
		mse = n == 0 ? Double.NaN : sumSq / n;
		sae = n == 0 ? Double.NaN : sumAbs;
		mape = nPercent == 0 ? Double.NaN : 100.0 * sumPercent / nPercent;
		aic = n == 0 ? Double.NaN : n * Math.log(sumSq / n) + 2.0 * parameterCount();
	}

	@Override
	public double getAIC()
	{
		return aic;
	}

	@Override
	public double getBias()
	{
		return bias;
	}

	@Override
	public double getMAD()
	{
		return mad;
	}

	@Override
	public double getMAPE()
	{
		return mape;
	}

	@Override
	public double getMSE()
	{
		return mse;
	}

	@Override
	public double getSAE()
	{
		return sae;
	}
}
