// Stand-in for net.sourceforge.openforecast.models.PolynomialRegressionModel (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast.models;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math.stat.regression.OLSMultipleLinearRegression;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;

/**
 * Least-squares polynomial in one independent variable with numberOfTerms coefficients (order + 1),
 * fitted through commons-math; the variable is centred and scaled first to keep the fit well conditioned.
 */
public class PolynomialRegressionModel extends AbstractForecastingModel
{
	private final String independentVariable;
	private final int numberOfTerms;
	private double center;
	private double scale = 1;
	/** coefficients of u^0 .. u^(terms-1), u the centred and scaled variable */
	private double[] coefficients;

	public PolynomialRegressionModel(String independentVariable, int numberOfTerms)
	{
		if (numberOfTerms < 1)
			throw new IllegalArgumentException("A polynomial needs at least one term");
		this.independentVariable = independentVariable;
		this.numberOfTerms = numberOfTerms;
	}

	@Override
	public String getForecastType()
	{
		return "Polynomial regression";
	}

	@Override
	int parameterCount()
	{
		return numberOfTerms;
	}

	@Override
	public void init(DataSet observed)
	{
		List<double[]> rows = new ArrayList<double[]>();
		for (DataPoint p : observed)
			rows.add(new double[] { p.getIndependentValue(independentVariable), p.getDependentValue() });
		int n = rows.size();
		if (n < numberOfTerms)
			throw new IllegalArgumentException(getForecastType() + " with " + numberOfTerms + " terms needs at least "
					+ numberOfTerms + " observations, not " + n);
		double[] x = new double[n];
		double[] y = new double[n];
		double sum = 0;
		for (int i = 0; i < n; i++)
		{
			x[i] = rows.get(i)[0];
			y[i] = rows.get(i)[1];
			sum += x[i];
		}
		center = sum / n;
		double max = 0;
		for (double v : x)
			max = Math.max(max, Math.abs(v - center));
		scale = max == 0 ? 1 : max;
		if (numberOfTerms == 1)
		{
			double mean = 0;
			for (double v : y)
				mean += v;
			coefficients = new double[] { mean / n };
		}
		else
		{
			double[][] design = new double[n][numberOfTerms - 1];
			for (int i = 0; i < n; i++)
			{
				double u = (x[i] - center) / scale;
				double pow = 1;
				for (int j = 0; j < numberOfTerms - 1; j++)
				{
					pow *= u;
					design[i][j] = pow;
				}
			}
			OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
			try
			{
				ols.newSampleData(y, design);
				coefficients = ols.estimateRegressionParameters();
			}
			catch (RuntimeException e)
			{
				throw new IllegalArgumentException(getForecastType() + ": cannot fit the observations: " + e.getMessage(), e);
			}
		}
		double[] predicted = new double[n];
		for (int i = 0; i < n; i++)
			predicted[i] = valueAt(x[i]);
		computeAccuracy(y, predicted, 0);
	}

	@Override
	public DataSet forecast(DataSet points)
	{
		if (coefficients == null)
			throw new IllegalStateException(getForecastType() + ": init must come before forecast");
		for (DataPoint p : points)
			p.setDependentValue(valueAt(p.getIndependentValue(independentVariable)));
		return points;
	}

	private double valueAt(double x)
	{
		double u = (x - center) / scale;
		double ret = 0;
		for (int j = coefficients.length - 1; j >= 0; j--)
			ret = ret * u + coefficients[j];
		return ret;
	}
}
