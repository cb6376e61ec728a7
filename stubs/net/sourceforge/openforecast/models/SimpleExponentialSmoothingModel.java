// Stand-in for net.sourceforge.openforecast.models.SimpleExponentialSmoothingModel (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;

/**
 * Single exponential smoothing, S(0) = y(0). Approach 1 (Hunter): S(t) = alpha y(t-1) + (1-alpha) S(t-1),
 * the forecast of y(t). Approach 2 (Roberts): S(t) = alpha y(t) + (1-alpha) S(t-1). Past the end the
 * forecast stays at the next (Hunter) or last (Roberts) smoothed value.
 */
public class SimpleExponentialSmoothingModel extends AbstractTimeSeriesModel
{
	private static final int HUNTER = 1;
	private static final int ROBERTS = 2;

	private final double alpha;
	private final int approach;
	private double next;

	public SimpleExponentialSmoothingModel(double alpha, int approach)
	{
		if (alpha < 0 || alpha > 1)
			throw new IllegalArgumentException("alpha must be between 0 and 1: " + alpha);
		if (approach != HUNTER && approach != ROBERTS)
			throw new IllegalArgumentException("approach must be 1 (Hunter) or 2 (Roberts): " + approach);
		this.alpha = alpha;
		this.approach = approach;
	}

	/** The Hunter model with the alpha that fits the data best (lowest MSE), fitted to it. */
	public static SimpleExponentialSmoothingModel getBestFitModel(DataSet d)
	{
		double[] best = BestFit.search(1, p -> fitted(new SimpleExponentialSmoothingModel(p[0], HUNTER), d));
		return fitted(new SimpleExponentialSmoothingModel(best[0], HUNTER), d);
	}

	private static <M extends AbstractForecastingModel> M fitted(M m, DataSet d)
	{
		m.init(d);
		return m;
	}

	public double getAlpha()
	{
		return alpha;
	}

	@Override
	public String getForecastType()
	{
		return "Simple exponential smoothing";
	}

	@Override
	int parameterCount()
	{
		return 1;
	}

	@Override
	double[] fit(double[] y)
	{
		double[] s = new double[y.length];
		s[0] = y[0];
		for (int t = 1; t < y.length; t++)
			s[t] = alpha * (approach == HUNTER ? y[t - 1] : y[t]) + (1 - alpha) * s[t - 1];
		int n = y.length;
		next = approach == HUNTER ? alpha * y[n - 1] + (1 - alpha) * s[n - 1] : s[n - 1];
		return s;
	}

	@Override
	int firstForecast(int n)
	{
		return 1;
	}

	@Override
	double project(int h)
	{
		return next;
	}
}
