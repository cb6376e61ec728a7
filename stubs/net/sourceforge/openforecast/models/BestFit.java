// Part of the stand-in for net.sourceforge.openforecast (OpenForecast, not on Maven Central): the smoothing-constant search.
package net.sourceforge.openforecast.models;

import java.util.function.Function;

/** Finds the smoothing constants in [0, 1] that give the lowest in-sample MSE, by ever finer grids. */
final class BestFit
{
	private static final int STEPS = 10;
	private static final int ROUNDS = 4;

	private BestFit()
	{
	}

	/** The constants (dims of them) whose model, built by make and fitted, has the lowest MSE. */
	static double[] search(int dims, Function<double[], AbstractForecastingModel> make)
	{
		double[] lo = new double[dims];
		double[] hi = new double[dims];
		java.util.Arrays.fill(hi, 1.0);
		double[] best = null;
		double bestMse = Double.POSITIVE_INFINITY;
		for (int round = 0; round < ROUNDS; round++)
		{
			double[] step = new double[dims];
			for (int d = 0; d < dims; d++)
				step[d] = (hi[d] - lo[d]) / STEPS;
			int[] idx = new int[dims];
			while (true)
			{
				double[] p = new double[dims];
				for (int d = 0; d < dims; d++)
					p[d] = Math.min(1.0, lo[d] + idx[d] * step[d]);
				double mse = make.apply(p).getMSE();
				if (!Double.isNaN(mse) && mse < bestMse)
				{
					bestMse = mse;
					best = p;
				}
				int d = 0;
				while (d < dims && ++idx[d] > STEPS)
					idx[d++] = 0;
				if (d == dims)
					break;
			}
			if (best == null)
				break;
			for (int d = 0; d < dims; d++)
			{
				lo[d] = Math.max(0.0, best[d] - step[d]);
				hi[d] = Math.min(1.0, best[d] + step[d]);
			}
		}
		if (best == null)
			best = new double[dims];
		return best;
	}
}
