// Stand-in for net.sourceforge.openforecast.DataPoint (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast;

/** One point: a dependent value and named independent values. */
public interface DataPoint
{
	void setIndependentValue(String var, double v);

	/** @throws IllegalArgumentException when the point has no value for var */
	double getIndependentValue(String var);

	double getDependentValue();

	void setDependentValue(double v);
}
