/*
 * Evaluates every input, sorts the results into series and category data, builds a JFreeChart from
 * them and the chart properties, writes it to a temporary PNG and returns Html whose img tag
 * points at that file. ChartData gathers the inputs and fills in the title. timeChart draws
 * series, either in one plot or in one stacked plot per input over a shared time axis.
 * categoryChart draws category data, or a pie. The static parsers turn property strings into a
 * size, renderer types, axis numbers and ranges, and each falls back to a default on bad input.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.ChartImageQuality;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Draws the results of its inputs as a chart image and gives Html that shows it. Series (also
 * inside arrays) make a time chart, category data a category chart. The properties:
 * <ul>
 * <li>type: comma-separated chart type per series in order (line, bar, area, scatter, step; for
 * categories also stacked-bar and pie); the last one given applies to the rest;</li>
 * <li>title: a template over the context, the values of the first result ($name, $object, the
 * object's type name, $metric, ...) and the same values of every result as $data0, $data1, ...;</li>
 * <li>size: "widthxheight" in pixels;</li>
 * <li>use-secondary-axis: comma-separated numbers (from 0) of the series drawn against a second
 * value axis;</li>
 * <li>scales: comma-separated "min..max" ranges of the value axes (either end may be left out);</li>
 * <li>shared-axis: draws every input in its own plot, the plots stacked over one shared time
 * axis.</li>
 * </ul>
 * Annotations of the series ({@link AnnotateFunction}) are drawn at their points. The image is a
 * "public-" PNG file in the temporary directory, served by the DisplayChart servlet, and drawn with
 * antialiasing only for the HIGH chart-image-quality of the context.
 */
public class ChartFunction extends SimpleFunction
{
	private static final Logger logger = Logger.getLogger(ChartFunction.class);
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String SIZE = "size";
	public static final String SCALES = "scales";
	public static final String SHARED_AXIS = "shared-axis";
	public static final String USE_SECONDARY_AXIS = "use-secondary-axis";
	public static final String CHART_IMAGE_QUALITY = "chart-image-quality";
	/**
	 * The name of the temporary PNG is appended to this to form the img src.
	 */
	static final String CHART_PATH_PREFIX = "servlet/DisplayChart?filename=";
	static final int DEFAULT_WIDTH = 550;
	static final int DEFAULT_HEIGHT = 350;

	public ChartFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		// Inputs are evaluated before any property is read, so a chart with nothing to draw fails
		// with an EvaluationException straight away.
		ChartData cd = ChartData.evaluate(this, evalContext);
		String title = cd.title(this, getPropString(TITLE, evalContext), evalContext);
		int[] size = parseSize(getPropString(SIZE, evalContext));
		String[] types = splitTypes(getPropString(TYPE, evalContext));
		Set<Integer> secondary = parseIndexes(getPropString(USE_SECONDARY_AXIS, evalContext));
		Double[][] scales = parseScales(getPropString(SCALES, evalContext));
		Boolean shared = getPropBoolean(SHARED_AXIS, evalContext);

		JFreeChart chart;
		// Any category data selects the category chart, and categoryChart then rejects it if
		// series are also present.
		if (cd.categories.isEmpty())
		{
			// shared-axis applies only when it is set to true; null means it is unset.
			chart = timeChart(cd, title, types, secondary, scales, shared != null && shared);
		}
		else
		{
			chart = categoryChart(cd, title, types, secondary, scales);
		}
		// Quality controls antialiasing only. Any value other than HIGH turns it off for both
		// lines and text.
		boolean high = getQuality(evalContext) == ChartImageQuality.HIGH;
		chart.setAntiAlias(high);
		chart.setTextAntiAlias(high);
		chart.setBackgroundPaint(Color.white);

		File file;
		try
		{
			// createTempFile gives a unique name such as public-chart-<digits>.png in
			// java.io.tmpdir, and the img tag refers to that name.
			file = File.createTempFile("public-chart-", ".png", new File(System.getProperty("java.io.tmpdir")));
			ChartUtilities.saveChartAsPNG(file, chart, size[0], size[1]);
		}
		catch (IOException e)
		{
			throw new EvaluationException(this, "Cannot write the chart image: " + e.getMessage(), e);
		}
		// The title is HTML-escaped for the alt attribute. An untitled chart gets an empty alt,
		// and its Html takes the function name.
		String alt = title == null ? "" : StringEscapeUtils.escapeHtml(title);
		String body = "<img src=\"" + CHART_PATH_PREFIX + file.getName() + "\" width=\"" + size[0] + "\" height=\""
				+ size[1] + "\" border=\"0\" alt=\"" + alt + "\"/>";
		return cd.toHtml(title == null ? getName() : title, body);
	}

	static ChartImageQuality getQuality(Map evalContext)
	{
		Object q = evalContext.get(CHART_IMAGE_QUALITY);
		if (q != null)
		{
			try
			{
				// The context value is trimmed and upper-cased, so " low " is read as LOW. An
				// unknown name is only logged at debug level and, like a missing value, gives
				// HIGH.
				return ChartImageQuality.valueOf(q.toString().trim().toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				logger.debug("Unknown chart image quality " + q);
			}
		}
		return ChartImageQuality.HIGH;
	}

	private JFreeChart timeChart(ChartData cd, String title, String[] types, Set<Integer> secondary, Double[][] scales,
			boolean shared)
	{
		XYPlot mainPlot;
		List<XYPlot> plots = new ArrayList<XYPlot>();
		if (shared)
		{
			// Each input that gave at least one series gets its own sub-plot, in input order.
			// Inputs with only category data or a null result get no plot.
			CombinedDomainXYPlot combined = new CombinedDomainXYPlot(new DateAxis());
			for (int input = 0; input < cd.inputCount; input++)
			{
				if (cd.inputOf.contains(input))
				{
					XYPlot sub = new XYPlot(null, null, new NumberAxis(), null);
					combined.add(sub);
					plots.add(sub);
				}
			}
			mainPlot = combined;
		}
		else
		{
			mainPlot = new XYPlot(null, new DateAxis(), new NumberAxis(), null);
			plots.add(mainPlot);
		}
		// data range per value axis, for scales with one end given
		double[][] ranges = new double[Math.max(plots.size(), 2)][] ;
		List<Integer> usedInputs = new ArrayList<Integer>();
		for (int i = 0; i < cd.series.size(); i++)
		{
			Series s = cd.series.get(i);
			XYPlot plot;
			int axis;
			if (shared)
			{
				// The n-th distinct input met is drawn in plot n. This matches the order the plots
				// were created in, because series are collected in input order. For example,
				// series from inputs 0 and 2 go to plots 0 and 1.
				int input = cd.inputOf.get(i);
				if (!usedInputs.contains(input))
				{
					usedInputs.add(input);
				}
				axis = usedInputs.indexOf(input);
				plot = plots.get(axis);
			}
			else
			{
				plot = mainPlot;
				// use-secondary-axis applies only without a shared axis. The second axis is
				// created the first time a series needs it.
				axis = secondary.contains(i) ? 1 : 0;
				if (axis == 1 && plot.getRangeAxis(1) == null)
				{
					plot.setRangeAxis(1, new NumberAxis());
				}
			}
			// Each series takes the first free dataset slot, so it gets its own dataset, renderer
			// and axis mapping.
			int datasetIndex = plot.getDatasetCount();
			while (plot.getDataset(datasetIndex) != null)
			{
				datasetIndex++;
			}
			// A nameless series is labelled by its position, for example "Series 2". The XYSeries
			// sorts by x and does not accept two points at the same x.
			XYSeries xy = new XYSeries(s.getName() == null ? "Series " + i : s.getName(), true, false);
			for (Object o : s.getValues().getItems())
			{
				XYDataItem item = (XYDataItem) o;
				xy.add(item.getX(), item.getY(), false);
				double y = item.getYValue();
				// NaN values are still added to the chart, but they are kept out of the data range
				// that a half-given scale falls back on.
				if (!Double.isNaN(y))
				{
					ranges[axis] = ranges[axis] == null ? new double[] { y, y }
							: new double[] { Math.min(ranges[axis][0], y), Math.max(ranges[axis][1], y) };
				}
			}
			XYItemRenderer renderer = xyRenderer(typeOf(types, i));
			for (AnnotateFunction.Annotation a : annotationsOf(s))
			{
				// Annotations are attached to this series' renderer, each as an arrow at its date
				// and value with a fixed angle of -π/4.
				renderer.addAnnotation(new XYPointerAnnotation(a.getText(), a.getDate().getTime(), a.getValue(), -Math.PI / 4));
			}
			XYSeriesCollection dataset = new XYSeriesCollection(xy);
			// bars as wide as the spacing of the points
			dataset.setAutoWidth(true);
			plot.setDataset(datasetIndex, dataset);
			plot.setRenderer(datasetIndex, renderer);
			// In shared mode each dataset uses the single axis of its sub-plot. Otherwise it uses
			// axis 0 or 1 of the main plot.
			plot.mapDatasetToRangeAxis(datasetIndex, shared ? 0 : axis);
			// The first series with units labels the axis, and later units on the same axis are
			// ignored.
			if (s.getUnits() != null && plot.getRangeAxis(shared ? 0 : axis).getLabel() == null)
			{
				plot.getRangeAxis(shared ? 0 : axis).setLabel(s.getUnits());
			}
		}
		for (int a = 0; a < ranges.length; a++)
		{
			// In shared mode, slots beyond the number of sub-plots get a null axis, which
			// applyScale skips. Without a shared axis, slot 1 stays null unless a secondary series
			// created it. Scales are numbered the same way as these slots.
			NumberAxis axis = (NumberAxis) (shared ? (a < plots.size() ? plots.get(a).getRangeAxis() : null) : mainPlot.getRangeAxis(a));
			applyScale(axis, a < scales.length ? scales[a] : null, ranges[a]);
		}
		// A legend is shown only when there is more than one series.
		return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, mainPlot, cd.series.size() > 1);
	}

	private JFreeChart categoryChart(ChartData cd, String title, String[] types, Set<Integer> secondary, Double[][] scales)
			throws EvaluationException
	{
		if (!cd.series.isEmpty())
		{
			throw new EvaluationException(this, "Series and category data cannot be drawn in one chart.");
		}
		if (typeOf(types, 0).equals("pie"))
		{
			// A pie uses only the first category data and its first row, with each column becoming
			// a slice. Other category data and other rows are not drawn.
			DefaultCategoryDataset first = cd.categories.get(0).getCategory();
			DefaultPieDataset pie = new DefaultPieDataset();
			if (first.getRowCount() > 0)
			{
				for (int c = 0; c < first.getColumnCount(); c++)
				{
					pie.setValue(first.getColumnKey(c), first.getValue(0, c));
				}
			}
			return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, new PiePlot(pie), true);
		}
		CategoryPlot plot = new CategoryPlot();
		plot.setDomainAxis(new CategoryAxis());
		plot.setRangeAxis(new NumberAxis());
		double[][] ranges = new double[2][];
		int rows = 0;
		for (int i = 0; i < cd.categories.size(); i++)
		{
			DefaultCategoryDataset ds = cd.categories.get(i).getCategory();
			// Here use-secondary-axis numbers count category data items, not series.
			int axis = secondary.contains(i) ? 1 : 0;
			if (axis == 1 && plot.getRangeAxis(1) == null)
			{
				plot.setRangeAxis(1, new NumberAxis());
			}
			plot.setDataset(i, ds);
			plot.setRenderer(i, categoryRenderer(typeOf(types, i)));
			plot.mapDatasetToRangeAxis(i, axis);
			// Rows are summed over all datasets, and a legend is shown only when there is more
			// than one row.
			rows += ds.getRowCount();
			for (int r = 0; r < ds.getRowCount(); r++)
			{
				for (int c = 0; c < ds.getColumnCount(); c++)
				{
					Number n = ds.getValue(r, c);
					if (n != null && !Double.isNaN(n.doubleValue()))
					{
						double y = n.doubleValue();
						ranges[axis] = ranges[axis] == null ? new double[] { y, y }
								: new double[] { Math.min(ranges[axis][0], y), Math.max(ranges[axis][1], y) };
					}
				}
			}
		}
		for (int a = 0; a < 2; a++)
		{
			applyScale((NumberAxis) plot.getRangeAxis(a), a < scales.length ? scales[a] : null, ranges[a]);
		}
		return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, rows > 1);
	}

	private static XYItemRenderer xyRenderer(String type)
	{
		if (type.equals("bar"))
		{
			// The 0.2 margin makes each bar take 80% of the width of its slot.
			XYBarRenderer r = new XYBarRenderer(0.2);
			r.setBarPainter(new StandardXYBarPainter());
			r.setShadowVisible(false);
			return r;
		}
		if (type.equals("area"))
		{
			return new XYAreaRenderer();
		}
		if (type.equals("scatter") || type.equals("point"))
		{
			return new XYLineAndShapeRenderer(false, true);
		}
		if (type.equals("step"))
		{
			return new XYStepRenderer();
		}
		// "line", an empty entry and unknown names draw lines without point shapes. In category
		// charts, lines get shapes.
		return new XYLineAndShapeRenderer(true, false);
	}

	private static CategoryItemRenderer categoryRenderer(String type)
	{
		if (type.equals("line"))
		{
			return new LineAndShapeRenderer(true, true);
		}
		if (type.equals("area"))
		{
			return new AreaRenderer();
		}
		// "bar", "pie" on any dataset after the first, and unknown names all draw plain bars here.
		BarRenderer r = type.equals("stacked-bar") ? new StackedBarRenderer() : new BarRenderer();
		r.setBarPainter(new StandardBarPainter());
		r.setShadowVisible(false);
		return r;
	}

	/**
	 * Fixes the axis to the given range, taking a left-out end from the data (the upper with a
	 * margin); leaves the axis to find its range when no scale is given.
	 */
	private static void applyScale(NumberAxis axis, Double[] scale, double[] dataRange)
	{
		if (axis == null || scale == null || (scale[0] == null && scale[1] == null))
		{
			return;
		}
		// For example, scale {null, 100} with data 20..80 gives 20..100. Scale {0, null} with data
		// 10..80 gives 0..84, since 80 + 80 × 0.05 = 84. Without data the lower end is 0, and an
		// upper end that is not above the lower one becomes lower + 1.
		double lower = scale[0] != null ? scale[0] : dataRange != null ? dataRange[0] : 0;
		double upper = scale[1] != null ? scale[1] : dataRange != null ? dataRange[1] + Math.abs(dataRange[1] - lower) * 0.05 : lower + 1;
		if (upper <= lower)
		{
			upper = lower + 1;
		}
		axis.setRange(lower, upper);
	}

	@SuppressWarnings("unchecked")
	static List<AnnotateFunction.Annotation> annotationsOf(Data d)
	{
		// Anything other than a List gives an empty list, so callers can loop over the result
		// without a null check.
		Object a = d.getProperty(AnnotateFunction.ANNOTATIONS);
		return a instanceof List ? (List<AnnotateFunction.Annotation>) a : new ArrayList<AnnotateFunction.Annotation>();
	}

	/** "550x350" as {550, 350}; the default size when unset or malformed. */
	static int[] parseSize(String size)
	{
		if (size != null)
		{
			// Lower-casing lets "800X600" work. "800x" splits into a single part and gives the
			// default size. Zero or negative numbers are not checked.
			String[] parts = size.trim().toLowerCase().split("x");
			if (parts.length == 2)
			{
				try
				{
					return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
				}
				catch (NumberFormatException e)
				{
					logger.debug("Malformed chart size " + size);
				}
			}
		}
		return new int[] { DEFAULT_WIDTH, DEFAULT_HEIGHT };
	}

	static String[] splitTypes(String types)
	{
		if (types == null || types.trim().isEmpty())
		{
			return new String[] { "line" };
		}
		// For example, "Bar, line" becomes {"bar", "line"}. An empty entry such as the middle of
		// "bar,,line" stays "" and gets the fallback renderer.
		String[] ret = types.split(",");
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = ret[i].trim().toLowerCase();
		}
		return ret;
	}

	/** The type of the i-th series: its own entry, or the last one given. */
	static String typeOf(String[] types, int i)
	{
		// For example, with types {bar, line}, series 5 is drawn as a line.
		return types[Math.min(i, types.length - 1)];
	}

	static Set<Integer> parseIndexes(String indexes)
	{
		Set<Integer> ret = new HashSet<Integer>();
		if (indexes != null)
		{
			// For example, "0, 2" gives {0, 2}. Blank entries are skipped, and entries that are
			// not numbers are logged and skipped.
			for (String s : indexes.split(","))
			{
				if (!s.trim().isEmpty())
				{
					try
					{
						ret.add(Integer.valueOf(s.trim()));
					}
					catch (NumberFormatException e)
					{
						logger.debug("Not a series number: " + s);
					}
				}
			}
		}
		return ret;
	}

	/** "0..100,0.." as {{0, 100}, {0, null}}; an unparsable end counts as left out. */
	static Double[][] parseScales(String scales)
	{
		if (scales == null || scales.trim().isEmpty())
		{
			return new Double[0][];
		}
		String[] parts = scales.split(",");
		Double[][] ret = new Double[parts.length][];
		for (int i = 0; i < parts.length; i++)
		{
			// The -1 limit keeps an empty trailing end, so "5.." gives lower 5 and upper null. A
			// part without "..", such as "5", sets only the lower end.
			String[] ends = parts[i].split("\\.\\.", -1);
			ret[i] = new Double[] { parseEnd(ends[0]), ends.length > 1 ? parseEnd(ends[1]) : null };
		}
		return ret;
	}

	private static Double parseEnd(String s)
	{
		try
		{
			return s.trim().isEmpty() ? null : Double.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		return Arrays.asList(Html.class);
	}

	@Override
	public String getName()
	{
		// This fixed name also names the Html of an untitled chart.
		return "chart";
	}

	/**
	 * The evaluated inputs of a chart function and the series and category data found in them.
	 */
	static class ChartData
	{
		final List<Data> results = new ArrayList<Data>();
		final List<Series> series = new ArrayList<Series>();
		/** The input each series comes from. */
		final List<Integer> inputOf = new ArrayList<Integer>();
		final List<CategoryData> categories = new ArrayList<CategoryData>();
		/**
		 * The number of inputs, counting those that gave no series, so shared mode can walk the
		 * inputs in order.
		 */
		int inputCount;

		static ChartData evaluate(SimpleFunction f, Map evalContext) throws EvaluationException
		{
			ChartData ret = new ChartData();
			List<Function> inputs = f.getInputs();
			ret.inputCount = inputs.size();
			for (int i = 0; i < inputs.size(); i++)
			{
				// Inputs are evaluated in order with the view logger. A null result is kept in
				// results, so indexes in results match input numbers and $dataN names input N.
				Data d = inputs.get(i).evaluate(evalContext, f.getViewLogger());
				ret.results.add(d);
				ret.collect(f, d, i);
			}
			if (ret.series.isEmpty() && ret.categories.isEmpty())
			{
				throw new EvaluationException(f, "There is no data to draw.");
			}
			return ret;
		}

		private void collect(SimpleFunction f, Data d, int input) throws UnsupportedInputException
		{
			// Arrays are flattened recursively, and every nested series is credited to the input
			// that holds the array. Null results are skipped, and any other data type raises
			// UnsupportedInputException.
			if (d instanceof Series)
			{
				series.add((Series) d);
				inputOf.add(input);
			}
			else if (d instanceof CategoryData)
			{
				categories.add((CategoryData) d);
			}
			else if (d instanceof Array)
			{
				for (Data item : ((Array) d).getItems())
				{
					collect(f, item, input);
				}
			}
			else if (d != null)
			{
				throw new UnsupportedInputException(f, d);
			}
		}

		/**
		 * The title template filled in; the template as written if that fails.
		 */
		String title(SimpleFunction f, String template, Map evalContext)
		{
			// A template without '$' is returned unchanged, and nothing is evaluated.
			if (template == null || template.indexOf('$') < 0)
			{
				return template;
			}
			Map<String, Object> p = new HashMap<String, Object>();
			FunctionUtils.putEvalContextIntoMap(evalContext, p, false);
			// Each non-null result is added as dataN. Then the first result's values are added at
			// the top level, so they override context entries with the same name.
			for (int i = results.size() - 1; i >= 0; i--)
			{
				if (results.get(i) != null)
				{
					p.put("data" + i, templateValues(results.get(i)));
				}
			}
			if (!results.isEmpty() && results.get(0) != null)
			{
				p.putAll(templateValues(results.get(0)));
			}
			try
			{
				return StringUtils.applyTemplate(template, "chart_title", p);
			}
			catch (RuntimeException e)
			{
				f.getViewLogger().error("Cannot fill in the chart title: " + e.getMessage(), f);
				return template;
			}
		}

		/**
		 * The values a title can name for one result: the object's properties, "object" (the
		 * top-level object) and the objects under their type names, name, metric, interval, start,
		 * end and the data itself. An array without an object of its own takes them from its
		 * first item.
		 */
		static Map<String, Object> templateValues(Data d)
		{
			Map<String, Object> m = new HashMap<String, Object>();
			Data source = d;
			// Descends through the first item of each nested array until one has an object. For
			// example, an array of series takes its object from its first series.
			while (source.getObject() == null && source instanceof Array && !((Array) source).getItems().isEmpty())
			{
				source = ((Array) source).getItems().get(0);
			}
			AnObject obj = source.getObject();
			if (obj != null)
			{
				m.putAll(obj.getProperties());
				// The object's own type name is written after the top-level type name, so when
				// both types have the same name the object itself wins.
				AnObject top = obj.getTopLevel() != null ? obj.getTopLevel() : obj;
				m.put("object", top);
				if (top.getType() != null)
				{
					m.put(top.getType().getName(), top);
				}
				if (obj.getType() != null)
				{
					m.put(obj.getType().getName(), obj);
				}
			}
			if (d.getName() != null)
			{
				m.put("name", d.getName());
			}
			if (source.getMetric() != null)
			{
				m.put("metric", source.getMetric());
			}
			// The interval of the data itself is preferred over that of the item its values came
			// from. Start and end are wrapped as ReportDate.
			Interval ivl = d.getInterval() != null ? d.getInterval() : source.getInterval();
			if (ivl != null)
			{
				m.put("interval", ivl);
				m.put("start", new ReportDate(ivl.getStart()));
				m.put("end", new ReportDate(ivl.getEnd()));
			}
			m.put("data", d);
			return m;
		}

		/** Html with the given body, carrying the object and interval of the first result. */
		Html toHtml(String name, String body)
		{
			// results is never empty here, because evaluate throws unless some input gave data.
			// The first result can still be null, which the null checks handle.
			Data first = results.get(0);
			Html ret = new Html(name, first == null ? null : first.getObject(), first == null ? null : first.getInterval(), "", body);
			if (first != null)
			{
				ret.setMetric(first.getMetric());
			}
			return ret;
		}
	}
}
