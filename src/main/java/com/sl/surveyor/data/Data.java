/*
 * Defines the common base of all results: the name, object, metric and interval they describe,
 * plus an ordered property map. Subclasses supply size and copy, and hasData, isEmpty and getSize
 * all derive from size. The default HTML rendering goes through toTable, so a subclass must
 * override toTable or toString(ViewLogger) to be shown. setAttributes is how derived results take
 * on the context of their source.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of a function or a metric: a value with the name, object, metric and interval it
 * belongs to, and free-form properties (such as "trend" or "group-name").
 */
public abstract class Data implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private AnObject object;
	private Metric metric;
	private Interval interval;
	/**
	 * A LinkedHashMap keeps the properties in the order they were first set.
	 */
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	protected Data(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public AnObject getObject()
	{
		return object;
	}

	public void setObject(AnObject object)
	{
		this.object = object;
	}

	public Metric getMetric()
	{
		return metric;
	}

	public void setMetric(Metric metric)
	{
		this.metric = metric;
	}

	public Interval getInterval()
	{
		return interval;
	}

	public void setInterval(Interval interval)
	{
		this.interval = interval;
	}

	/**
	 * The object if it is an instance (an object of a type below the top level, such as
	 * /system/instance), otherwise null.
	 */
	public AnObject getInstance()
	{
		if (object == null || object.getType() == null)
		{
			return null;
		}
		ObjectType t = object.getType();
		// An object counts as an instance when its type has the instance type's name, or when its
		// type has a parent type and is not top level.
		boolean instance = t.getName().equals(ObjectType.INSTANCE.getName()) || (t.getParent() != null && !t.isTopLevel());
		return instance ? object : null;
	}

	/** The group the data belongs to: the object itself or its nearest group ancestor; null if none. */
	public AnGroup getGroup()
	{
		// Starts at the object itself and walks up the parent links, so a group object is its own
		// group.
		for (AnObject o = object; o != null; o = o.getParent())
		{
			if (o instanceof AnGroup)
			{
				return (AnGroup) o;
			}
		}
		return null;
	}

	/** The top-level object of the object, or null. */
	public AnObject getTopLevel()
	{
		return object == null ? null : object.getTopLevel();
	}

	public Object getProperty(String key)
	{
		return properties.get(key);
	}

	/** Set a property; a null value removes it. */
	public void setProperty(String key, Object value)
	{
		if (value == null)
		{
			properties.remove(key);
		}
		else
		{
			properties.put(key, value);
		}
	}

	public Object removeProperty(String key)
	{
		return properties.remove(key);
	}

	/** Copy the name, object, metric, interval and properties of the other data. */
	public void setAttributes(Data other)
	{
		// Copying from null or from itself does nothing.
		if (other == null || other == this)
		{
			return;
		}
		name = other.name;
		// The object, metric and interval are shared, not copied.
		object = other.object;
		metric = other.metric;
		interval = other.interval;
		// Properties are merged: keys this data has that the other lacks are kept, and shared keys
		// take the other's value.
		properties.putAll(other.properties);
	}

	/** The number of values held. */
	public abstract int size();

	public int getSize()
	{
		return size();
	}

	public boolean hasData()
	{
		// Any positive size counts as data; a subclass overrides this where size alone does not
		// tell, as Array does.
		return size() > 0;
	}

	public boolean isEmpty()
	{
		return !hasData();
	}

	/** The sum of the values; 0 for data without numbers. */
	public double getSum()
	{
		return 0;
	}

	/** The average of the values; NaN for data without numbers. */
	public double getAvg()
	{
		return Double.NaN;
	}

	public Double getAverage()
	{
		return getAvg();
	}

	/** The dates of the values, in order; none for data without dates. */
	public Collection<Date> getDates()
	{
		return Collections.emptyList();
	}

	/** A copy that does not share values with this one. */
	public abstract Data copy();

	/** The values as a table. */
	public TableData toTable()
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " data cannot be shown as a table");
	}

	/** An HTML rendering of the values, by default as a table. */
	public String toString(ViewLogger vl)
	{
		// Throws UnsupportedOperationException for a subclass that overrides neither this method
		// nor toTable.
		return toTable().toString(vl);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
