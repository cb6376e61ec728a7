// Stand-in for net.sourceforge.openforecast.ForecastingModel (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast;

/**
 * A forecasting model: init fits it to observed data and computes the accuracy indicators of the fit
 * (NaN when no point could be forecast in-sample); forecast fills in the dependent value of each point.
 */
public interface ForecastingModel
{
	void init(DataSet observed);

	/** Sets the forecast dependent value of every point (in place) and returns the same data set. */
	DataSet forecast(DataSet points);

	String getForecastType();

	/** Akaike information criterion: n ln(SSE/n) + 2k over the n in-sample forecasts of a k-parameter model. */
	double getAIC();

	/** Mean error (forecast minus actual). */
	double getBias();

	/** Mean absolute error. */
	double getMAD();

	/** Mean absolute percentage error (points with an actual value of 0 left out). */
	double getMAPE();

	/** Mean squared error. */
	double getMSE();

	/** Sum of absolute errors. */
	double getSAE();
}
