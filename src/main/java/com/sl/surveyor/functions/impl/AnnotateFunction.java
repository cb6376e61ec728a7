/*
 * Adds one text annotation to each series passing through, at the point chosen by the point
 * property (last when unset) and with the text template expanded against that series. Data that is
 * not a series, or has no data, is returned before any property is read, so a missing text only
 * fails when there is a series to annotate. Annotations accumulate: the entries already in the
 * series property are copied into a new list and the new one is appended. Stacking several
 * annotation functions therefore leaves one entry per function on the series.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataPoint;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Wraps a data function and attaches a text annotation to one point (first, last, min or max) of
 * every series it produces. The annotations travel with the data in the series property
 * {@link #ANNOTATIONS}, which the chart functions draw. The text is a template over the series,
 * like display-name ($name, $object, $metric, ...). Data other than series passes unchanged.
 */
public class AnnotateFunction extends SimpleFunction
{
	public static final String TEXT = "text";
	public static final String POINT = "point";
	/** Data property holding the List of {@link Annotation}s of a series. */
	public static final String ANNOTATIONS = "annotations";

	/** A text attached to one point of a series. */
	public static class Annotation implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final Date date;
		private final double value;
		private final String text;

		public Annotation(Date date, double value, String text)
		{
			this.date = date;
			this.value = value;
			this.text = text;
		}

		public Date getDate()
		{
			return date;
		}

		public double getValue()
		{
			return value;
		}

		public String getText()
		{
			return text;
		}
	}

	public AnnotateFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	protected Data processData(Map context, Data data) throws EvaluationException
	{
		if (!(data instanceof Series) || !data.hasData())
		{
			return data;
		}
		Series series = (Series) data;
		String text = getPropString(TEXT, context);
		if (text == null)
		{
			throw new EvaluationException(this, "No annotation text given.");
		}
		String point = getPropString(POINT, context);
		// Falls back to last when the property resolves to null, matching the definition's
		// default.
		DataPoint dp = choosePoint(series, point == null ? "last" : point);
		List<Annotation> annotations = new ArrayList<Annotation>();
		@SuppressWarnings("unchecked")
		List<Annotation> existing = (List<Annotation>) series.getProperty(ANNOTATIONS);
		if (existing != null)
		{
			// Earlier annotations keep their order, with the new one at the end.
			annotations.addAll(existing);
		}
		// The annotation keeps the chosen point's own date and value, and its text is expanded
		// against this series.
		annotations.add(new Annotation(dp.getDate(), dp.getValue(), processDataTemplate(text, series, true)));
		// A new list, so copies of the series made before keep their own annotations.
		series.setProperty(ANNOTATIONS, annotations);
		return series;
	}

	private DataPoint choosePoint(Series series, String point) throws EvaluationException
	{
		if (point.equals("first"))
		{
			return series.getFirst();
		}
		if (point.equals("last"))
		{
			return series.getLast();
		}
		boolean max = point.equals("max");
		if (!max && !point.equals("min"))
		{
			throw new EvaluationException(this, "Unknown point '" + point + "'; use first, last, min or max.");
		}
		DataPoint ret = null;
		for (DataPoint dp : series)
		{
			// The strict comparisons keep the earliest point on ties; for values 5, 9, 9, max
			// picks the first 9. NaN is never greater or less, so a NaN point is picked only when
			// it comes first.
			if (ret == null || (max ? dp.getValue() > ret.getValue() : dp.getValue() < ret.getValue()))
			{
				ret = dp;
			}
		}
		return ret;
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		// Data passes through with its type unchanged, so the result type is the wrapped
		// function's; with no inputs the base class decides.
		return inputs.isEmpty() ? super.getResultType() : inputs.get(0).getResultType();
	}

	@Override
	public String getName()
	{
		return "annotation";
	}
}
