// Stand-in for net.sourceforge.openforecast.models.RegressionModel (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast.models;

/** Least-squares straight line in one independent variable. */
public class RegressionModel extends PolynomialRegressionModel
{
	public RegressionModel(String independentVariable)
	{
		super(independentVariable, 2);
	}

	@Override
	public String getForecastType()
	{
		return "Single variable regression";
	}
}
