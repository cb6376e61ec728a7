/*
 * Evaluates the single input, forecasts each of its series separately, and collects the originals
 * and the forecasts into one SeriesArray that takes the input's attributes. For each series
 * processSeries drops NaN values, derives the spacing of future points, and turns the projection
 * in days into a step count. It then either runs the user's Python script or fits the built-in
 * Model. Model differences the values, fits ARMA coefficients with two least-squares regressions
 * and scores the fit by AIC for the automatic order search; forecast extends the differenced
 * series and integrates it back. Forecast timestamps start after the last non-NaN point and
 * advance by the point size.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataPoint;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.FunctionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jep.Interpreter;
import jep.SharedInterpreter;

/**
 * Forecasts every series of its input with an ARIMA(p,d,q)(P,D,Q)s model, projection days ahead
 * at the point size of the summary type (or, when that is not set, the usual spacing of the
 * points). The order is "p,d,q" or "auto", which takes d from the differencing that leaves the
 * least variation and p &le; 3, q &le; 2 by the lowest AIC. The model is fitted in two regression
 * steps (Hannan-Rissanen): a long autoregression estimates the innovations, then the series is
 * regressed on its own lags and the lagged innovations; seasonal lags enter as further lags. The
 * missing timestamps of the input are not filled: points are taken as consecutive.
 * <p>
 * A script_text replaces the built-in model with a Python script (through jep), which sees data
 * (the Series), projection (number of points), order, seasonal_order, logger and the context, and
 * must leave a TableData named ret whose first column holds the forecast values.
 * <p>
 * The result holds the input series (display-data) and the forecast series named
 * "&lt;name&gt;(forecast)" with the series property trend = "arima", or only the last forecast
 * point (projected-value).
 */
public class ArimaFunction extends BaseForecastFunction
{
	public static final String NAME = "arima";
	public static final String PROJECTION = "projection";
	public static final String SUMMARY_TYPE = "summary-type";
	public static final String ORDER = "order";
	public static final String SEASONAL_ORDER = "seasonal-order";
	public static final String SCRIPT_TEXT = "script_text";
	public static final String DISPLAY_DATA = "display-data";
	public static final String PROJECTED_VALUE = "projected-value";
	public static final String AUTO = "auto";
	private static final String RETURN_VAR_NAME = "ret";
	/**
	 * The automatic search fits 4 AR orders times 3 MA orders, 12 models, at a d chosen from 0 to
	 * 2.
	 */
	private static final int MAX_AUTO_P = 3;
	private static final int MAX_AUTO_Q = 2;
	private static final int MAX_AUTO_D = 2;

	public ArimaFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		// Only the first input is evaluated; any further inputs are ignored.
		Data data = inputs.get(0).evaluate(evalContext, getViewLogger());
		SeriesArray result = new SeriesArray(data.getName());
		if (data instanceof Series)
		{
			processSeries(evalContext, result, (Series) data);
		}
		else if (data instanceof SeriesArray)
		{
			for (Data d : ((SeriesArray) data).getItems())
			{
				processSeries(evalContext, result, (Series) d);
			}
		}
		else
		{
			throw new UnsupportedInputException(this, data);
		}
		result.setAttributes(data);
		return result;
	}

	private void processSeries(Map evalContext, SeriesArray result, Series series) throws EvaluationException
	{
		ViewLogger vl = getViewLogger();
		List<DataPoint> points = new ArrayList<DataPoint>();
		// NaN points are dropped and the rest are treated as consecutive, so their dates matter
		// only for the point size and the last timestamp.
		for (DataPoint dp : series)
		{
			if (!Double.isNaN(dp.getValue()))
			{
				points.add(dp);
			}
		}
		// With at least three points getPointSize has two gaps to take a median from; Model can
		// still reject a high order by returning null.
		if (points.size() < 3)
		{
			throw new EvaluationException(this, "Not enough data points in '" + series.getName() + "' to forecast (min = 3)");
		}
		Boolean displayData = getPropBoolean(DISPLAY_DATA, evalContext);
		Boolean projectedValue = getPropBoolean(PROJECTED_VALUE, evalContext);
		boolean onlyValue = projectedValue != null && projectedValue;
		// The input is shown unless display-data is false or only the projected value is wanted;
		// an unset display-data counts as true.
		if ((displayData == null || displayData) && !onlyValue)
		{
			result.add(series);
		}

		// In milliseconds, from the summary type or the median gap (see getPointSize).
		long pointSize = getPointSize(evalContext, points);
		POINT_SIZE_TYPE pointSizeType = getProjectedPointSizeType(getProjectionPointSizeProperty(), pointSize);
		Double days = getPropDouble(PROJECTION, evalContext);
		if (days == null || days <= 0)
		{
			throw new EvaluationException(this, "The projection must be a positive number of days.");
		}
		int steps = (int) getProjectionSizePoints(days, pointSize, pointSizeType);
		// Rejects a projection that yields no forecast point; the onlyValue branch needs at least
		// one point to take the last of.
		if (steps <= 0)
		{
			throw new EvaluationException(this, "A projection of " + days + " days is shorter than one point.");
		}
		vl.debug("arima: " + points.size() + " points, point size " + pointSize + " ms, " + steps + " points ahead");

		// y holds only the non-NaN values, in order; the built-in model fits and integrates these.
		double[] y = new double[points.size()];
		for (int i = 0; i < y.length; i++)
		{
			y[i] = points.get(i).getValue();
		}
		String script = getPropString(SCRIPT_TEXT, evalContext);
		double[] forecast;
		// A blank script counts as none, and the built-in model runs instead.
		if (script != null && !script.trim().isEmpty())
		{
			// The script receives the whole series with its NaN points, and the step count rather
			// than the days.
			forecast = runScript(evalContext, script, series, steps);
		}
		else
		{
			int[] order = parseOrder(getPropString(ORDER, evalContext));
			int[] seasonal = parseSeasonalOrder(getPropString(SEASONAL_ORDER, evalContext));
			// A null order means auto: a fixed order is fitted once, while auto tries every p and
			// q and returns null only when none of them fits.
			Model model = order == null ? Model.auto(y, seasonal) : Model.fit(y, order[0], order[1], order[2], seasonal);
			if (model == null)
			{
				throw new EvaluationException(this, "Not enough data points in '" + series.getName() + "' for the ARIMA order.");
			}
			vl.debug("arima: fitted " + model);
			forecast = model.forecast(steps);
		}

		Series forecastSeries = new Series(series.getName() + "(forecast)");
		forecastSeries.setAttributes(series);
		// Setting the name after setAttributes keeps the "(forecast)" suffix whatever that call
		// copies.
		forecastSeries.setName(series.getName() + "(forecast)");
		forecastSeries.setProperty("trend", NAME);
		// Forecast dates start one step after the last non-NaN point, even if NaN points follow it
		// in the input.
		long ts = points.get(points.size() - 1).getDate().getTime();
		for (double v : forecast)
		{
			ts = incrementTimeStamp(ts, pointSize, pointSizeType);
			forecastSeries.addOrUpdate(new Date(ts), v);
		}
		if (onlyValue)
		{
			// Keeps only the final forecast point, the value projection days ahead, in a fresh
			// series with the forecast's name and attributes.
			Series last = new Series(forecastSeries.getName());
			last.setAttributes(forecastSeries);
			DataPoint lastPoint = forecastSeries.getLast();
			last.addOrUpdate(lastPoint.getDate(), lastPoint.getValue());
			result.add(last);
		}
		else
		{
			result.add(forecastSeries);
		}
	}

	/**
	 * Milliseconds between points: the summary type in seconds ("false" means an hour), else the
	 * median spacing of the points.
	 */
	private long getPointSize(Map evalContext, List<DataPoint> points) throws EvaluationException
	{
		String summary = getPropString(SUMMARY_TYPE, evalContext);
		if (summary != null && !summary.trim().isEmpty())
		{
			if ("false".equals(summary.trim()))
			{
				// "false" gives 3,600,000 ms, one point per hour.
				return 60 * 60000;
			}
			try
			{
				// Seconds, fractions allowed: "300" gives 300000 ms and "0.5" gives 500.
				return (long) (Double.parseDouble(summary.trim()) * 1000);
			}
			catch (NumberFormatException e)
			{
				throw new EvaluationException(this, "Invalid " + SUMMARY_TYPE + ": " + summary);
			}
		}
		// At least three points give at least two gaps, so the median index always exists.
		long[] gaps = new long[points.size() - 1];
		for (int i = 1; i < points.size(); i++)
		{
			gaps[i - 1] = points.get(i).getDate().getTime() - points.get(i - 1).getDate().getTime();
		}
		// For gaps 60000, 60000, 120000 the middle index 3/2 = 1 gives 60000, so one missing
		// timestamp does not change the spacing; with an even count the upper of the two middle
		// gaps is taken.
		Arrays.sort(gaps);
		// The floor of 1 ms keeps duplicate timestamps (median gap 0) from producing a zero step.
		return Math.max(1, gaps[gaps.length / 2]);
	}

	/** "p,d,q" as {p, d, q}; null for "auto" (or unset). */
	private int[] parseOrder(String order) throws EvaluationException
	{
		if (order == null || order.trim().isEmpty() || order.trim().equalsIgnoreCase(AUTO))
		{
			return null;
		}
		int[] ret = parseInts(order, 3, ORDER);
		return ret;
	}

	/** "P,D,Q,s" as {P, D, Q, s}; null when unset. */
	private int[] parseSeasonalOrder(String order) throws EvaluationException
	{
		if (order == null || order.trim().isEmpty())
		{
			return null;
		}
		int[] ret = parseInts(order, 4, SEASONAL_ORDER);
		if (ret[3] < 2)
		{
			throw new EvaluationException(this, "The season length of " + SEASONAL_ORDER + " must be at least 2.");
		}
		return ret;
	}

	private int[] parseInts(String s, int count, String propName) throws EvaluationException
	{
		// String.split drops trailing empty strings, so "1,1,0," still has three parts and is
		// accepted, while "1,,0" fails on the empty part.
		String[] parts = s.split(",");
		if (parts.length != count)
		{
			throw new EvaluationException(this, propName + " must be " + count + " comma-separated numbers, not '" + s + "'.");
		}
		int[] ret = new int[count];
		for (int i = 0; i < count; i++)
		{
			try
			{
				ret[i] = Integer.parseInt(parts[i].trim());
			}
			catch (NumberFormatException e)
			{
				// A part that is not a number becomes -1, so it fails the same negative check with
				// the same message.
				ret[i] = -1;
			}
			if (ret[i] < 0)
			{
				throw new EvaluationException(this, propName + " must be " + count + " comma-separated numbers, not '" + s + "'.");
			}
		}
		return ret;
	}

	/**
	 * Runs the Python script and returns the first column of the TableData it leaves in ret.
	 */
	private double[] runScript(Map evalContext, String script, Series series, int steps) throws EvaluationException
	{
		Interpreter interp = null;
		try
		{
			App.setJepLibraryPath();
			interp = new SharedInterpreter();
			// The raw context is exposed as _context, and each entry from putEvalContextIntoMap
			// becomes its own Python variable; the fixed names set after them overwrite any
			// context entry with the same name.
			interp.set("_context", evalContext);
			Map<String, Object> mapContext = new HashMap<String, Object>();
			FunctionUtils.putEvalContextIntoMap(evalContext, mapContext, true);
			for (Map.Entry<String, Object> entry : mapContext.entrySet())
			{
				interp.set(entry.getKey(), entry.getValue());
			}
			interp.set("logger", getViewLogger());
			interp.set("data", series);
			interp.set("projection", steps);
			// Passed as the raw strings, "auto" or unset included; only the built-in model parses
			// them.
			interp.set("order", getPropString(ORDER, evalContext));
			interp.set("seasonal_order", getPropString(SEASONAL_ORDER, evalContext));
			interp.exec(script);
			// A value that is not a TableData throws ClassCastException, which the generic handler
			// below wraps.
			TableData tbl = (TableData) interp.getValue(RETURN_VAR_NAME);
			if (tbl == null)
			{
				throw new EvaluationException(this, "The script left no table in '" + RETURN_VAR_NAME + "'.");
			}
			// The row count, not steps, sets the forecast length, so a script may return more or
			// fewer points than the projection; each first cell must be a Number.
			double[] ret = new double[tbl.getRowCount()];
			for (int i = 0; i < ret.length; i++)
			{
				ret[i] = ((Number) tbl.getCell(i, 0)).doubleValue();
			}
			return ret;
		}
		catch (EvaluationException e)
		{
			// Rethrown unchanged so that its own message is not wrapped as a script failure.
			throw e;
		}
		catch (Exception e)
		{
			throw new EvaluationException(this, "The ARIMA script failed: " + e, e);
		}
		finally
		{
			// Runs on success and on failure; an error from close is only logged, so it cannot
			// replace the returned forecast or the exception already being thrown.
			if (interp != null)
			{
				try
				{
					interp.close();
				}
				catch (Exception e)
				{
					getViewLogger().error(e.toString());
				}
			}
		}
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		return Arrays.asList(SeriesArray.class);
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	/**
	 * A fitted ARIMA model: the differencing applied to the series and the ARMA coefficients of the
	 * differenced series w, w[t] = c + sum phi[l] w[t-l] + sum theta[l] e[t-l] + e[t]; the constant
	 * c (the mean, or the drift after one difference) is fitted unless the series is differenced
	 * twice.
	 */
	static class Model
	{
		private final double[] y;
		private final int p, d, q;
		private final int[] seasonal;
		/**
		 * The series after all differencing, on which the ARMA part is fitted and forecast.
		 */
		private final double[] w;
		/**
		 * Sorted, distinct, positive lags; p = 2 with seasonal P = 1 and s = 12 gives 1, 2, 12,
		 * 13, 14.
		 */
		private final int[] arLags;
		private final int[] maLags;
		private final boolean constant;
		private double c;
		private double[] phi;
		private double[] theta;
		/**
		 * Residuals of the fitted model over w, 0 before the largest AR lag; they seed the MA
		 * terms of the forecast.
		 */
		private double[] e;
		private double aic;

		private Model(double[] y, int p, int d, int q, int[] seasonal)
		{
			this.y = y;
			this.p = p;
			this.d = d;
			this.q = q;
			this.seasonal = seasonal;
			double[] x = y;
			// Seasonal differences come first, each shortening the series by s, then d regular
			// ones of one each; 24 points with D = 1, s = 12 and d = 1 leave 12, then 11.
			int sd = seasonal == null ? 0 : seasonal[1];
			for (int i = 0; i < sd; i++)
			{
				x = difference(x, seasonal[3]);
			}
			for (int i = 0; i < d; i++)
			{
				x = difference(x, 1);
			}
			this.w = x;
			this.arLags = lags(p, seasonal == null ? 0 : seasonal[0], seasonal == null ? 0 : seasonal[3]);
			this.maLags = lags(q, seasonal == null ? 0 : seasonal[2], seasonal == null ? 0 : seasonal[3]);
			// a mean without differencing, a drift after one difference
			this.constant = d + sd <= 1;
		}

		/**
		 * The model of the given order, or null if there are too few points to fit it.
		 */
		static Model fit(double[] y, int p, int d, int q, int[] seasonal)
		{
			Model m = new Model(y, p, d, q, seasonal);
			// estimate returns false when too few rows remain or the equations are singular.
			return m.estimate() ? m : null;
		}

		/**
		 * The differencing that leaves the least variation (of at most two), then the p and q with
		 * the lowest AIC.
		 */
		static Model auto(double[] y, int[] seasonal)
		{
			int bestD = 0;
			double bestSd = Double.MAX_VALUE;
			for (int d = 0; d <= MAX_AUTO_D; d++)
			{
				// Builds a model only to read its differenced series; no fitting happens here.
				double[] w = new Model(y, 0, d, 0, seasonal).w;
				// Lengths only shrink as d grows, so once fewer than 4 values remain no larger d
				// is tried; if even d = 0 is too short, bestD stays 0.
				if (w.length < 4)
				{
					break;
				}
				// bestSd starts at MAX_VALUE, so d = 0 is always taken first; then an sd of 10 at
				// d = 0 and 9.6 at d = 1 keeps d = 0, since 9.6 is not below 9.5.
				double sd = Math.sqrt(variance(w));
				// a further difference must reduce the variation clearly to be taken
				if (sd < bestSd * 0.95)
				{
					bestSd = sd;
					bestD = d;
				}
			}
			Model best = null;
			for (int p = 0; p <= MAX_AUTO_P; p++)
			{
				for (int q = 0; q <= MAX_AUTO_Q; q++)
				{
					Model m = fit(y, p, bestD, q, seasonal);
					// The strict comparison keeps the first model, with the lowest p and then the
					// lowest q, on equal AIC.
					if (m != null && (best == null || m.aic < best.aic))
					{
						best = m;
					}
				}
			}
			return best;
		}

		private static int[] lags(int n, int seasonalN, int s)
		{
			List<Integer> ret = new ArrayList<Integer>();
			for (int j = 0; j <= seasonalN; j++)
			{
				for (int i = 0; i <= n; i++)
				{
					// For n = 1, seasonalN = 1 and s = 4, j = 0 gives lag 1 and j = 1 gives 4 and
					// 5; lag 0 is skipped, and contains drops repeats when s is small.
					int lag = i + j * s;
					if (lag > 0 && !ret.contains(lag))
					{
						ret.add(lag);
					}
				}
			}
			int[] a = new int[ret.size()];
			for (int i = 0; i < a.length; i++)
			{
				a[i] = ret.get(i);
			}
			Arrays.sort(a);
			return a;
		}

		private static double[] difference(double[] x, int lag)
		{
			// A lag longer than the series gives an empty result instead of a negative array size.
			double[] ret = new double[Math.max(0, x.length - lag)];
			for (int t = 0; t < ret.length; t++)
			{
				ret[t] = x[t + lag] - x[t];
			}
			return ret;
		}

		private static double mean(double[] x)
		{
			double s = 0;
			for (double v : x)
			{
				s += v;
			}
			return x.length == 0 ? 0 : s / x.length;
		}

		private static double variance(double[] x)
		{
			double m = mean(x);
			double s = 0;
			for (double v : x)
			{
				s += (v - m) * (v - m);
			}
			// Sample variance with n - 1; fewer than two values count as 0.
			return x.length < 2 ? 0 : s / (x.length - 1);
		}

		private static int max(int[] a)
		{
			// Relies on lags sorting its result, so the last element is the largest; no lags
			// counts as 0.
			return a.length == 0 ? 0 : a[a.length - 1];
		}

		private boolean estimate()
		{
			int n = w.length;
			// k counts the fitted coefficients, including the constant only when one is fitted.
			int k = arLags.length + maLags.length + (constant ? 1 : 0);
			double[] innovations = new double[n];
			// The first t at which every AR lag has a value.
			int start = max(arLags);
			if (maLags.length > 0)
			{
				// Step 1: a long autoregression estimates the innovations.
				int m = Math.max(Math.max(max(arLags), max(maLags)) * 2, 4);
				// If fewer than 3m rows would remain, m shrinks to a quarter of the series but not
				// below the largest MA lag; with n = 12 and m = 4, 8 < 12, so m becomes max(1,
				// 11/4) = 2.
				if (n - m < 3 * m)
				{
					m = Math.max(max(maLags), (n - 1) / 4);
				}
				int[] longLags = new int[m];
				for (int i = 0; i < m; i++)
				{
					longLags[i] = i + 1;
				}
				// Regresses w on its own lags 1..m with a constant; null when n - m rows do not
				// exceed the m + 1 columns.
				double[] longCoef = regress(longLags, new int[0], null, m, true);
				if (longCoef == null)
				{
					return false;
				}
				// Innovations stay 0 for t < m, where the long autoregression has no prediction.
				for (int t = m; t < n; t++)
				{
					double pred = longCoef[0];
					for (int i = 0; i < m; i++)
					{
						pred += longCoef[i + 1] * w[t - longLags[i]];
					}
					innovations[t] = w[t] - pred;
				}
				// The second regression starts where every MA lag points into estimated
				// innovations, at m plus the largest MA lag.
				start = Math.max(start, m + max(maLags));
			}
			// Step 2: regress on the lags of the series and of the innovations.
			double[] coef = regress(arLags, maLags, innovations, start, constant);
			// Besides the regression's own row check, more than k + 1 usable rows are required; k
			// = 3 and start = 4 need n of at least 9.
			if (coef == null || n - start <= k + 1)
			{
				return false;
			}
			// coef[0] is the constant (0 without one), then the AR coefficients in arLags order,
			// then the MA coefficients in maLags order.
			int i = 1;
			c = coef[0];
			phi = new double[arLags.length];
			for (int j = 0; j < phi.length; j++)
			{
				phi[j] = coef[i++];
			}
			theta = new double[maLags.length];
			for (int j = 0; j < theta.length; j++)
			{
				theta[j] = coef[i++];
			}
			// The residuals of the fitted model, by recursion over the series.
			e = new double[n];
			// The recursion starts at the largest AR lag, before step 2's start; until then the
			// residuals the MA terms read are still 0, and indices below 0 are skipped in predict.
			int first = max(arLags);
			double sse = 0;
			for (int t = first; t < n; t++)
			{
				e[t] = w[t] - predict(w, e, t);
				sse += e[t] * e[t];
			}
			int used = n - first;
			// The floor keeps the logarithm finite when the fit is exact and sse is 0.
			double sigma2 = Math.max(sse / used, 1e-300);
			// The + 1 counts the variance as a parameter; auto keeps the lowest value.
			aic = used * Math.log(sigma2) + 2 * (k + 1);
			return true;
		}

		/**
		 * Least squares of w[t] (t from start) on a constant, w[t-l] for the AR lags and
		 * innovations[t-l] for the MA lags; the coefficients in that order, the constant first (0
		 * when not wanted), or null when there are too few rows.
		 */
		private double[] regress(int[] ar, int[] ma, double[] innovations, int start, boolean withConstant)
		{
			int cols = ar.length + ma.length + 1;
			int rows = w.length - start;
			if (rows <= cols)
			{
				return null;
			}
			double[][] xtx = new double[cols][cols];
			double[] xty = new double[cols];
			double[] row = new double[cols];
			for (int t = start; t < w.length; t++)
			{
				int j = 0;
				// Without a constant the column stays but holds 0, so the coefficient layout is
				// the same either way.
				row[j++] = withConstant ? 1 : 0;
				for (int l : ar)
				{
					row[j++] = w[t - l];
				}
				for (int l : ma)
				{
					row[j++] = innovations[t - l];
				}
				// Accumulates the normal equations, X transposed X and X transposed w, row by row
				// without storing the design matrix.
				for (int a = 0; a < cols; a++)
				{
					xty[a] += row[a] * w[t];
					for (int b = 0; b < cols; b++)
					{
						xtx[a][b] += row[a] * row[b];
					}
				}
			}
			if (!withConstant)
			{
				// The all-zero constant column would make the matrix singular; a 1 on its
				// diagonal, with xty[0] at 0, solves that coefficient to about 0, and it is set to
				// exactly 0 below.
				xtx[0][0] = 1;
			}
			double[] ret = solve(xtx, xty);
			if (ret != null && !withConstant)
			{
				ret[0] = 0;
			}
			return ret;
		}

		/**
		 * Solves a x = b by Gaussian elimination with partial pivoting; a tiny ridge on the diagonal
		 * keeps nearly collinear lags solvable.
		 */
		private static double[] solve(double[][] a, double[] b)
		{
			int n = b.length;
			// An augmented copy [a | b], so the caller's arrays are left unchanged.
			double[][] m = new double[n][n + 1];
			for (int i = 0; i < n; i++)
			{
				System.arraycopy(a[i], 0, m[i], 0, n);
				// A diagonal of 1e6 gains 1e-4 plus 1e-12, and a zero diagonal still gains 1e-12.
				m[i][i] += Math.abs(a[i][i]) * 1e-10 + 1e-12;
				m[i][n] = b[i];
			}
			for (int col = 0; col < n; col++)
			{
				int pivot = col;
				for (int r = col + 1; r < n; r++)
				{
					if (Math.abs(m[r][col]) > Math.abs(m[pivot][col]))
					{
						pivot = r;
					}
				}
				// Null when even the largest remaining pivot is effectively zero.
				if (Math.abs(m[pivot][col]) < 1e-300)
				{
					return null;
				}
				double[] tmp = m[col];
				m[col] = m[pivot];
				m[pivot] = tmp;
				// Gauss-Jordan elimination clears the column in every other row, above and below,
				// so x is read off the diagonal without back substitution.
				for (int r = 0; r < n; r++)
				{
					if (r != col)
					{
						double f = m[r][col] / m[col][col];
						// Starts at col because the earlier columns of the pivot row are already
						// zero.
						for (int k = col; k <= n; k++)
						{
							m[r][k] -= f * m[col][k];
						}
					}
				}
			}
			double[] x = new double[n];
			for (int i = 0; i < n; i++)
			{
				x[i] = m[i][n] / m[i][i];
			}
			return x;
		}

		private double predict(double[] ws, double[] es, int t)
		{
			double pred = c;
			for (int j = 0; j < arLags.length; j++)
			{
				// Callers pass only t at or after the largest AR lag, so every index here is
				// within ws.
				pred += phi[j] * ws[t - arLags[j]];
			}
			for (int j = 0; j < maLags.length; j++)
			{
				int l = t - maLags[j];
				// MA terms that would reach before the start of the series count as 0.
				pred += l >= 0 ? theta[j] * es[l] : 0;
			}
			return pred;
		}

		/**
		 * The next steps values of the original series: the ARMA forecast of the differenced
		 * series (future innovations 0), integrated back.
		 */
		double[] forecast(int steps)
		{
			int n = w.length;
			// Both arrays are extended with zeros; future residuals stay 0, so beyond the largest
			// MA lag only the constant and the AR part drive the forecast.
			double[] ws = Arrays.copyOf(w, n + steps);
			double[] es = Arrays.copyOf(e, n + steps);
			for (int t = n; t < n + steps; t++)
			{
				// Each predicted value feeds the AR terms of the later steps.
				ws[t] = predict(ws, es, t);
			}
			double[] future = Arrays.copyOfRange(ws, n, n + steps);
			// Undo the differencing, the regular ones first (they were applied last).
			List<double[]> levels = new ArrayList<double[]>();
			// Rebuilds each intermediate level from y in the constructor's order, keeping the
			// series before each difference and its lag.
			List<Integer> levelLags = new ArrayList<Integer>();
			double[] x = y;
			int sd = seasonal == null ? 0 : seasonal[1];
			for (int i = 0; i < sd; i++)
			{
				levels.add(x);
				levelLags.add(seasonal[3]);
				x = difference(x, seasonal[3]);
			}
			for (int i = 0; i < d; i++)
			{
				levels.add(x);
				levelLags.add(1);
				x = difference(x, 1);
			}
			// Integrates in reverse, adding the value lag positions back, taken from history at
			// first and from earlier forecasts later; with d = 1, a last value of 10 and
			// differenced forecasts 2, 3, the result is 12, 15.
			for (int i = levels.size() - 1; i >= 0; i--)
			{
				double[] history = levels.get(i);
				int lag = levelLags.get(i);
				double[] ext = Arrays.copyOf(history, history.length + steps);
				for (int t = 0; t < steps; t++)
				{
					int idx = history.length + t;
					ext[idx] = future[t] + ext[idx - lag];
				}
				future = Arrays.copyOfRange(ext, history.length, ext.length);
			}
			return future;
		}

		@Override
		public String toString()
		{
			String s = "ARIMA(" + p + "," + d + "," + q + ")";
			if (seasonal != null)
			{
				s += "(" + seasonal[0] + "," + seasonal[1] + "," + seasonal[2] + ")" + seasonal[3];
			}
			return s + " c=" + c + " phi=" + Arrays.toString(phi) + " theta=" + Arrays.toString(theta) + " aic=" + aic;
		}
	}
}
