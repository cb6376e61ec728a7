/*
 * Flattens the inputs into a list of series, then builds a running total and count for each time
 * stamp in a sorted map, and finally writes one output series in time order. sum and average share
 * this path and differ only in whether each total is divided by its count.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Template helper, bound as "composite" in every template context. It builds a composite metric
 * from several series point by point, e.g. {@code $composite.sum($cpuArray)}: at each time stamp
 * that any input has, the values present there are combined. The inputs are series, arrays of
 * series, or collections of them.
 */
public class CompositeMetric
{
	/** The sum of the inputs at each time stamp. */
	public Series sum(Object inputs)
	{
		return combine("sum", inputs, false);
	}

	/** The average of the inputs present at each time stamp. */
	public Series average(Object inputs)
	{
		return combine("average", inputs, true);
	}

	private Series combine(String name, Object inputs, boolean average)
	{
		// Keyed by the x value as a long; each array holds the total at index 0 and the count of
		// present values at index 1, and the TreeMap keeps the output in time order.
		Map<Long, double[]> totals = new TreeMap<Long, double[]>();
		String units = null;
		for (Series s : collect(inputs, new ArrayList<Series>()))
		{
			// Units come from the first series collected, even one without values; the units of
			// later series are never compared.
			if (units == null)
			{
				units = s.getUnits();
			}
			XYSeries xy = s.getValues();
			if (xy == null)
			{
				continue;
			}
			for (int i = 0; i < xy.getItemCount(); i++)
			{
				XYDataItem item = xy.getDataItem(i);
				// Missing values are neither added nor counted, so an average covers only the
				// series present at that stamp: 4 and 6 with a third missing gives 5.
				if (item.getY() == null)
				{
					continue;
				}
				double[] t = totals.get(item.getX().longValue());
				if (t == null)
				{
					t = new double[2];
					totals.put(item.getX().longValue(), t);
				}
				t[0] += item.getY().doubleValue();
				t[1]++;
			}
		}
		Series ret = new Series(name);
		ret.setUnits(units);
		for (Map.Entry<Long, double[]> e : totals.entrySet())
		{
			double[] t = e.getValue();
			// Every key got at least one value, so t[1] is at least 1 and the average never
			// divides by zero.
			ret.addOrUpdate(new Date(e.getKey()), average ? t[0] / t[1] : t[0]);
		}
		return ret;
	}

	/**
	 * Recurses into arrays and collections, so nested inputs flatten depth-first in their order;
	 * anything else, null included, adds nothing.
	 */
	private static List<Series> collect(Object input, List<Series> out)
	{
		if (input instanceof Series)
		{
			out.add((Series) input);
		}
		else if (input instanceof Array)
		{
			for (Data d : ((Array) input).getItems())
			{
				collect(d, out);
			}
		}
		else if (input instanceof Collection<?>)
		{
			for (Object o : (Collection<?>) input)
			{
				collect(o, out);
			}
		}
		return out;
	}
}
