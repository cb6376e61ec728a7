// Stand-in for net.sourceforge.openforecast.DataSet (OpenForecast, not on Maven Central).
package net.sourceforge.openforecast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Data points in the order they were added, with the name of the time variable and the season length. */
public class DataSet implements Iterable<DataPoint>
{
	private final List<DataPoint> points = new ArrayList<DataPoint>();
	private String timeVariable;
	private int periodsPerYear;

	public DataSet()
	{
	}

	public boolean add(DataPoint p)
	{
		return points.add(p);
	}

	public int size()
	{
		return points.size();
	}

	@Override
	public Iterator<DataPoint> iterator()
	{
		return points.iterator();
	}

	public void setTimeVariable(String var)
	{
		timeVariable = var;
	}

	/** The independent variable that orders the points in time, or null when not set. */
	public String getTimeVariable()
	{
		return timeVariable;
	}

	/** The number of points in one season. */
	public void setPeriodsPerYear(int n)
	{
		periodsPerYear = n;
	}

	public int getPeriodsPerYear()
	{
		return periodsPerYear;
	}

	/** The time variable, or else the one independent variable all points share; null when neither. */
	String impliedTimeVariable()
	{
		if (timeVariable != null)
			return timeVariable;
		String ret = null;
		for (DataPoint p : points)
		{
			String v = p instanceof Observation ? ((Observation) p).soleIndependentVariable() : null;
			if (v == null || (ret != null && !ret.equals(v)))
				return null;
			ret = v;
		}
		return ret;
	}
}
