/*
 * Keeps dated values in an auto-sorted XYSeries and caches their count, sum, maximum and trend
 * direction behind the statsValid flag. Every mutator here clears the flag, and each statistic
 * getter and hasData call ensureStats, which recomputes through updateStats only when the flag is
 * clear. Reads such as getAt, the iterator, getValueMap, getDates and toTable go straight to the
 * XYSeries. They turn x milliseconds back into Dates, and missing y values into NaN or null. copy
 * and toTable carry the Data attributes, including units, over to the new object.
 */
package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * A time series: points of a date (x, in milliseconds) and a value (y) held in a JFreeChart
 * XYSeries, sorted by date with at most one point per date. Statistics (count, sum, average,
 * maximum, slope) are computed from the non-missing values when first asked for after a change;
 * updateStats computes them at once. Points added straight to {@link #getValues()} are seen after
 * the next updateStats.
 */
public class Series extends Data implements Iterable<DataPoint>
{
	private static final long serialVersionUID = 1L;

	private XYSeries values;
	private String units;

	/**
	 * The statistic fields are transient, so after deserialization statsValid is false and the
	 * first getter recomputes everything.
	 */
	private transient boolean statsValid;
	private transient int valueCount;
	private transient double sum;
	private transient double max;
	private transient int slope;

	public Series(String name)
	{
		super(name);
		// Auto-sort is on and duplicate x values are off. Points therefore stay in date order,
		// which getFirst and getLast rely on, and addOrUpdate replaces a date's point instead of
		// adding a second one. A null name becomes an empty key.
		values = new XYSeries(name == null ? "" : name, true, false);
	}

	/** A series over the given points, named after their key. */
	public Series(XYSeries values)
	{
		// The Data name is the XYSeries key as text; a null key gives "null".
		super(String.valueOf(values.getKey()));
		setSeries(values);
	}

	/** The points (live). */
	public XYSeries getValues()
	{
		return values;
	}

	/** Replace the points and compute the statistics. */
	public void setSeries(XYSeries values)
	{
		this.values = values;
		updateStats();
	}

	/** Replace the points; the statistics are computed when next needed. */
	public void setValuesNoUpdate(XYSeries values)
	{
		this.values = values;
		statsValid = false;
	}

	/** Compute the statistics from the current points. */
	public void updateStats()
	{
		// One pass over the points that skips null and NaN values. n, s and m become the count,
		// sum and max, and sx, sy, sxy and sxx are the sums of a least-squares fit, of which only
		// the sign of the slope is kept.
		int n = 0;
		double s = 0;
		double m = Double.NaN;
		double sx = 0;
		double sy = 0;
		double sxy = 0;
		double sxx = 0;
		for (int i = 0; i < values.getItemCount(); i++)
		{
			Number y = values.getY(i);
			if (y == null || Double.isNaN(y.doubleValue()))
			{
				continue;
			}
			double v = y.doubleValue();
			double x = values.getX(i).doubleValue();
			n++;
			s += v;
			// m starts as NaN so that the first value sets it; with no values max stays NaN.
			m = Double.isNaN(m) ? v : Math.max(m, v);
			sx += x;
			sy += v;
			sxy += x * v;
			sxx += x * x;
		}
		valueCount = n;
		sum = s;
		max = m;
		double denominator = n * sxx - sx * sx;
		// For example, the points (0, 1), (1000, NaN) and (2000, 3) give n = 2, sx = 2000, sy = 4,
		// sxy = 6000 and sxx = 4000000. The denominator is 2·4000000 − 2000² = 4000000 and the
		// numerator 2·6000 − 2000·4 = 4000, so the slope is 1. Fewer than two values, or all
		// values at one x, give 0.
		slope = n < 2 || denominator == 0 ? 0 : (int) Math.signum((n * sxy - sx * sy) / denominator);
		statsValid = true;
	}

	private void ensureStats()
	{
		if (!statsValid)
		{
			updateStats();
		}
	}

	/** Set the value at the date, adding a point or replacing the existing one. */
	public void addOrUpdate(Date date, double value)
	{
		// Both overloads only clear statsValid; the statistics are recomputed on the next getter
		// call, not here.
		values.addOrUpdate((double) date.getTime(), value);
		statsValid = false;
	}

	/** Set the value at the date; a null value marks the date as missing. */
	public void addOrUpdate(Date date, Double value)
	{
		// With a null value the date stays as a point, but updateStats and getValueMap() skip it,
		// and getAt reads it as NaN.
		values.addOrUpdate(Double.valueOf(date.getTime()), value);
		statsValid = false;
	}

	/** The Groovy {@code <<} operator: add the point (replacing a point at the same date). */
	public Series leftShift(DataPoint point)
	{
		addOrUpdate(point.getDate(), point.getValue());
		return this;
	}

	/** Remove the point at the date, if there is one. */
	public void remove(Date date)
	{
		// The lookup uses the exact millisecond x value. A date without a point leaves the series
		// and its statistics unchanged.
		int i = values.indexOf((double) date.getTime());
		if (i >= 0)
		{
			values.remove(i);
			statsValid = false;
		}
	}

	@Override
	public int size()
	{
		return values.getItemCount();
	}

	/** The number of points. */
	public int getCount()
	{
		return size();
	}

	/** True if at least one point has a value. */
	@Override
	public boolean hasData()
	{
		// Only non-missing values count, so a series made only of null or NaN points has a size
		// above zero but no data.
		ensureStats();
		return valueCount > 0;
	}

	/** The point at the index; the Groovy subscript series[i]. */
	public DataPoint getAt(int i)
	{
		XYDataItem item = values.getDataItem(i);
		Number y = item.getY();
		// A null y becomes NaN, so users of getAt, the iterator, getFirst and getLast never see a
		// null value.
		return new DataPoint(new Date(item.getX().longValue()), y == null ? Double.NaN : y.doubleValue());
	}

	/** The earliest point, or null if there are none. */
	public DataPoint getFirst()
	{
		return size() == 0 ? null : getAt(0);
	}

	/** The latest point, or null if there are none. */
	public DataPoint getLast()
	{
		return size() == 0 ? null : getAt(size() - 1);
	}

	@Override
	public Iterator<DataPoint> iterator()
	{
		// The iterator reads by index from the live series through getAt. Points added or removed
		// during iteration therefore shift what it returns.
		return new Iterator<DataPoint>()
		{
			private int next = 0;

			@Override
			public boolean hasNext()
			{
				return next < size();
			}

			@Override
			public DataPoint next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				return getAt(next++);
			}
		};
	}

	@Override
	public double getSum()
	{
		ensureStats();
		return sum;
	}

	/** The average of the values; NaN if there are none. */
	@Override
	public double getAvg()
	{
		ensureStats();
		// sum / valueCount; for example, values 1 and 3 give 2. With zero values the result is
		// NaN.
		return valueCount == 0 ? Double.NaN : sum / valueCount;
	}

	/** The largest value; NaN if there are none. */
	public double getMax()
	{
		ensureStats();
		return max;
	}

	/** The direction of the least-squares trend: 1 rising, -1 falling, 0 flat or too few points. */
	public int getSlope()
	{
		ensureStats();
		return slope;
	}

	/** The values by date, in date order, leaving out missing values. */
	public Map<Date, Number> getValueMap()
	{
		return getValueMap(true);
	}

	/** The values by date, in date order; missing (null or NaN) values are left out if skipMissing. */
	public Map<Date, Number> getValueMap(boolean skipMissing)
	{
		// The map is built in point order, which is date order because of auto-sort. With
		// skipMissing false, a missing value is kept as its stored null or NaN Number.
		Map<Date, Number> ret = new LinkedHashMap<Date, Number>();
		for (int i = 0; i < values.getItemCount(); i++)
		{
			Number y = values.getY(i);
			if (skipMissing && (y == null || Double.isNaN(y.doubleValue())))
			{
				continue;
			}
			ret.put(new Date(values.getX(i).longValue()), y);
		}
		return ret;
	}

	@Override
	public Collection<Date> getDates()
	{
		List<Date> ret = new ArrayList<Date>(size());
		for (int i = 0; i < values.getItemCount(); i++)
		{
			ret.add(new Date(values.getX(i).longValue()));
		}
		return ret;
	}

	public String getUnits()
	{
		return units;
	}

	public void setUnits(String units)
	{
		this.units = units;
	}

	@Override
	public void setName(String name)
	{
		super.setName(name);
		// values is still null if this runs before the constructor has assigned it, in which case
		// only the Data name changes. A null name leaves the key as it was.
		if (values != null && name != null)
		{
			values.setKey(name);
		}
	}

	/** Also takes the units when the other data is a series. */
	@Override
	public void setAttributes(Data other)
	{
		super.setAttributes(other);
		if (other instanceof Series)
		{
			units = ((Series) other).units;
		}
	}

	@Override
	public Series copy()
	{
		Series ret = new Series(getName());
		ret.setAttributes(this);
		// The copy gets its own XYSeries with the same key and flags. Points are added with notify
		// false, so no change events fire, and setSeries then computes the statistics once.
		XYSeries xy = new XYSeries(values.getKey(), values.getAutoSort(), values.getAllowDuplicateXValues());
		for (int i = 0; i < values.getItemCount(); i++)
		{
			xy.add(values.getX(i), values.getY(i), false);
		}
		ret.setSeries(xy);
		return ret;
	}

	/** A table with a "time" column and a value column named after the series. */
	@Override
	public TableData toTable()
	{
		TableData ret = new TableData(getName());
		ret.setAttributes(this);
		ret.addColumn("time", Date.class);
		// The value column takes the series name, or "value" when the name is null or empty.
		ret.addColumn(getName() == null || getName().isEmpty() ? "value" : getName(), Double.class);
		for (int i = 0; i < values.getItemCount(); i++)
		{
			List<Object> row = new ArrayList<Object>();
			row.add(new Date(values.getX(i).longValue()));
			Number y = values.getY(i);
			// A missing value becomes a null cell, while a NaN y stays NaN.
			row.add(y == null ? null : y.doubleValue());
			ret.addRow(row);
		}
		return ret;
	}
}
