// Stand-in for net.sourceforge.openforecast.Observation (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast;

import java.util.LinkedHashMap;
import java.util.Map;

public class Observation implements DataPoint
{
	private double dependentValue;
	private final Map<String, Double> independentValues = new LinkedHashMap<String, Double>();

	public Observation(double dependentValue)
	{
		this.dependentValue = dependentValue;
	}

	@Override
	public void setIndependentValue(String var, double v)
	{
		independentValues.put(var, v);
	}

	@Override
	public double getIndependentValue(String var)
	{
		Double v = independentValues.get(var);
		if (v == null)
			throw new IllegalArgumentException("No value for the independent variable " + var);
		return v;
	}

	@Override
	public double getDependentValue()
	{
		return dependentValue;
	}

	@Override
	public void setDependentValue(double v)
	{
		dependentValue = v;
	}

	/** The name of the independent variable when the point has exactly one, else null. */
	String soleIndependentVariable()
	{
		return independentValues.size() == 1 ? independentValues.keySet().iterator().next() : null;
	}
}
