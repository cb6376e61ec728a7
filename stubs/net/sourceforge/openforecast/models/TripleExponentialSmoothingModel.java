// Stand-in for net.sourceforge.openforecast.models.TripleExponentialSmoothingModel (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;

/**
 * Additive Holt-Winters smoothing with a level L, a trend T and seasonal terms S over seasons of
 * m = periodsPerYear steps (the data set's): alpha smooths the level, beta the seasonal terms and
 * gamma the trend (as gamma does in DoubleExponentialSmoothingModel). The first season starts the
 * model (T = the change of the season mean to the second season over m, L and S from the first
 * season's mean and deviations along that trend); from then on the forecast of y(t) is L + T + S(t-m).
 * As the first season has no forecasts, forecast() gives the point at time t the forecast of time
 * t + m: the first point gets the first forecast, of the step after the first season.
 */
public class TripleExponentialSmoothingModel extends AbstractTimeSeriesModel
{
	private final double alpha;
	private final double beta;
	private final double gamma;
	private int season;
	private double level;
	private double trend;
	private double[] seasonal;

	public TripleExponentialSmoothingModel(double alpha, double beta, double gamma)
	{
		if (alpha < 0 || alpha > 1 || beta < 0 || beta > 1 || gamma < 0 || gamma > 1)
			throw new IllegalArgumentException("alpha, beta and gamma must be between 0 and 1: " + alpha + ", " + beta + ", " + gamma);
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
	}

	/** The model with the constants that fit the data best (lowest MSE), fitted to it. */
	public static TripleExponentialSmoothingModel getBestFitModel(DataSet d)
	{
		double[] best = BestFit.search(3, p -> fitted(new TripleExponentialSmoothingModel(p[0], p[1], p[2]), d));
		return fitted(new TripleExponentialSmoothingModel(best[0], best[1], best[2]), d);
	}

	private static TripleExponentialSmoothingModel fitted(TripleExponentialSmoothingModel m, DataSet d)
	{
		m.init(d);
		return m;
	}

	public double getAlpha()
	{
		return alpha;
	}

	public double getBeta()
	{
		return beta;
	}

	public double getGamma()
	{
		return gamma;
	}

	@Override
	public String getForecastType()
	{
		return "Triple exponential smoothing";
	}

	@Override
	int parameterCount()
	{
		return 3;
	}

	@Override
	public void init(DataSet observed)
	{
		season = observed.getPeriodsPerYear();
		if (season < 1)
			throw new IllegalArgumentException(getForecastType() + " needs the season length (periods per year)");
		if (observed.size() < 2 * season)
			throw new IllegalArgumentException(getForecastType() + " needs two seasons of " + season + " observations, not "
					+ observed.size());
		super.init(observed);
	}

	@Override
	double[] fit(double[] y)
	{
		int m = season;
		double first = 0, second = 0;
		for (int i = 0; i < m; i++)
		{
			first += y[i];
			second += y[m + i];
		}
		first /= m;
		second /= m;
		trend = (second - first) / m;
		// the season mean lies at its middle step; the level is carried on to the season's last step
		level = first + trend * (m - 1) / 2.0;
		seasonal = new double[y.length];
		double[] f = new double[y.length];
		for (int i = 0; i < m; i++)
		{
			seasonal[i] = y[i] - (first + trend * (i - (m - 1) / 2.0));
			f[i] = y[i];
		}
		for (int t = m; t < y.length; t++)
		{
			f[t] = level + trend + seasonal[t - m];
			double newLevel = alpha * (y[t] - seasonal[t - m]) + (1 - alpha) * (level + trend);
			trend = gamma * (newLevel - level) + (1 - gamma) * trend;
			seasonal[t] = beta * (y[t] - newLevel) + (1 - beta) * seasonal[t - m];
			level = newLevel;
		}
		return f;
	}

	@Override
	int firstForecast(int n)
	{
		return season;
	}

	@Override
	double project(int h)
	{
		int n = seasonal.length;
		return level + h * trend + seasonal[n - season + (h - 1) % season];
	}

	@Override
	double valueAt(double t)
	{
		return super.valueAt(t + season);
	}
}
