// Stand-in for net.sourceforge.openforecast.models.DoubleExponentialSmoothingModel (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;

/**
 * Double exponential smoothing with a level L and a trend T: L(0) = y(0), T(0) = y(1) - y(0);
 * the forecast of y(t) is L(t-1) + T(t-1); L(t) = alpha y(t) + (1-alpha)(L(t-1) + T(t-1)),
 * T(t) = gamma (L(t) - L(t-1)) + (1-gamma) T(t-1). h steps past the end: L + h T.
 */
public class DoubleExponentialSmoothingModel extends AbstractTimeSeriesModel
{
	private final double alpha;
	private final double gamma;
	private double level;
	private double trend;

	public DoubleExponentialSmoothingModel(double alpha, double gamma)
	{
		if (alpha < 0 || alpha > 1 || gamma < 0 || gamma > 1)
			throw new IllegalArgumentException("alpha and gamma must be between 0 and 1: " + alpha + ", " + gamma);
		this.alpha = alpha;
		this.gamma = gamma;
	}

	/** The model with the alpha and gamma that fit the data best (lowest MSE), fitted to it. */
	public static DoubleExponentialSmoothingModel getBestFitModel(DataSet d)
	{
		double[] best = BestFit.search(2, p -> fitted(new DoubleExponentialSmoothingModel(p[0], p[1]), d));
		return fitted(new DoubleExponentialSmoothingModel(best[0], best[1]), d);
	}

	private static DoubleExponentialSmoothingModel fitted(DoubleExponentialSmoothingModel m, DataSet d)
	{
		m.init(d);
		return m;
	}

	public double getAlpha()
	{
		return alpha;
	}

	public double getGamma()
	{
		return gamma;
	}

	@Override
	public String getForecastType()
	{
		return "Double exponential smoothing";
	}

	@Override
	int parameterCount()
	{
		return 2;
	}

	@Override
	double[] fit(double[] y)
	{
		double[] f = new double[y.length];
		f[0] = y[0];
		level = y[0];
		trend = y.length > 1 ? y[1] - y[0] : 0;
		for (int t = 1; t < y.length; t++)
		{
			f[t] = level + trend;
			double newLevel = alpha * y[t] + (1 - alpha) * (level + trend);
			trend = gamma * (newLevel - level) + (1 - gamma) * trend;
			level = newLevel;
		}
		return f;
	}

	@Override
	int firstForecast(int n)
	{
		return 2;
	}

	@Override
	double project(int h)
	{
		return level + h * trend;
	}
}
