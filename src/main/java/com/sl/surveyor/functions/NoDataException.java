/*
 * EvaluationException subtype for a data lookup that returned nothing, with one constructor for a
 * single object and one for a collection of objects.
 */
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

	public NoDataException(Function f, String msg, Interval ivl, Metric m, AnObject o)
	{
		// A null object becomes a null collection rather than a list holding null.
		this(f, msg, ivl, m, o == null ? null : Collections.singletonList(o));
	}

	public NoDataException(Function f, String msg, Interval ivl, Metric m, Collection<AnObject> objs)
	{
		super(f, msg);
	}
}
