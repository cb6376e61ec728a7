package com.sl.surveyor.functions;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;

import java.util.Collection;
import java.util.Collections;

/**
 * Thrown when a data function finds no data for its object(s), metric and interval.
 */
public class NoDataException extends EvaluationException
{
	private static final long serialVersionUID = 1L;

	private final Interval interval;
	private final transient Metric metric;
	private final transient Collection<AnObject> objects;

	public NoDataException(Function f, String msg, Interval ivl, Metric m, AnObject o)
	{
		this(f, msg, ivl, m, o == null ? null : Collections.singletonList(o));
	}

	public NoDataException(Function f, String msg, Interval ivl, Metric m, Collection<AnObject> objs)
	{
		super(f, msg);
		this.interval = ivl;
		this.metric = m;
		this.objects = objs;
	}

	public Interval getInterval()
	{
		return interval;
	}

	public Metric getMetric()
	{
		return metric;
	}

	/**
	 * The objects that had no data, or null if not known.
	 */
	public Collection<AnObject> getObjects()
	{
		return objects;
	}
}
