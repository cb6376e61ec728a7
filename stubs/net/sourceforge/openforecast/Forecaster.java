// Stand-in for net.sourceforge.openforecast.Forecaster (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.openforecast.models.DoubleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.MovingAverageModel;
import net.sourceforge.openforecast.models.PolynomialRegressionModel;
import net.sourceforge.openforecast.models.RegressionModel;
import net.sourceforge.openforecast.models.SimpleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.TripleExponentialSmoothingModel;

public class Forecaster
{
	private Forecaster()
	{
	}

	/**
	 * Fits straight-line and quadratic regression on the time variable (the data set's, or else the one
	 * independent variable of its points), moving averages, and the best-fit exponential smoothing models
	 * (triple only when the data set has a season length), and returns the fitted one with the lowest MSE.
	 * @throws IllegalArgumentException when no model fits the data
	 */
	public static ForecastingModel getBestForecast(DataSet d)
	{
		String time = d.impliedTimeVariable();
		if (time != null)
			d.setTimeVariable(time);
		List<ForecastingModel> candidates = new ArrayList<ForecastingModel>();
		if (time != null)
		{
			candidates.add(new RegressionModel(time));
			candidates.add(new PolynomialRegressionModel(time, 3));
		}
		for (int period = 2; period <= Math.min(12, d.size() / 2); period++)
			candidates.add(new MovingAverageModel(period));
		ForecastingModel best = null;
		for (ForecastingModel m : candidates)
			best = better(best, fit(m, d));
		best = better(best, bestFit(() -> SimpleExponentialSmoothingModel.getBestFitModel(d)));
		best = better(best, bestFit(() -> DoubleExponentialSmoothingModel.getBestFitModel(d)));
		if (d.getPeriodsPerYear() > 0)
			best = better(best, bestFit(() -> TripleExponentialSmoothingModel.getBestFitModel(d)));
		if (best == null)
			throw new IllegalArgumentException("No forecasting model fits the " + d.size() + " observations");
		return best;
	}

	private static ForecastingModel fit(ForecastingModel m, DataSet d)
	{
		try
		{
			m.init(d);
			return m;
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static ForecastingModel bestFit(java.util.function.Supplier<ForecastingModel> search)
	{
		try
		{
			return search.get();
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static ForecastingModel better(ForecastingModel a, ForecastingModel b)
	{
		if (b == null || Double.isNaN(b.getMSE()))
			return a;
		if (a == null || b.getMSE() < a.getMSE())
			return b;
		return a;
	}
}
