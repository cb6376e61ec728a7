/*
 * Turns table data into an Html fragment. evaluateEx evaluates the first input and formats it
 * directly. For an Array, it formats each item into an HtmlArray that carries the array's interval
 * and object. format reads the columns, format, header and style properties once per table and
 * resolves column names to indexes through getColumns. It then writes the header and body rows,
 * escaping every cell except formatted numbers. Input that is not TableData fails with
 * UnsupportedInputException; a bad format pattern or an unknown column name fails with
 * EvaluationException.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders a table as an Html table: the chosen columns (all when unset) in the given order, numbers
 * and dates in the given formats (numbers right-aligned), an optional header row, and the style
 * property as the CSS class of the table. An array of tables gives an array of Html. The Html keeps
 * the table as its data, for exports.
 */
public class TableFormatFunction extends SimpleFunction
{
	public static final String COLUMNS = "columns";
	public static final String NUMBER_FORMAT = "number-format";
	public static final String DATE_FORMAT = "date-format";
	public static final String HEADER = "header";
	public static final String STYLE = "style";

	public TableFormatFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		// Only the first input is evaluated; any others are ignored.
		Data d = inputs.get(0).evaluate(evalContext, getViewLogger());
		if (d instanceof Array)
		{
			HtmlArray ret = new HtmlArray(d.getName());
			for (Data item : ((Array) d).getItems())
			{
				// One item that is not a table aborts the whole array with
				// UnsupportedInputException.
				ret.addItem(format(evalContext, item));
			}
			ret.setInterval(d.getInterval());
			ret.setObject(d.getObject());
			return ret;
		}
		return format(evalContext, d);
	}

	private Html format(Map evalContext, Data d) throws EvaluationException
	{
		if (!(d instanceof TableData))
		{
			throw new UnsupportedInputException(this, d);
		}
		TableData table = (TableData) d;
		List<Integer> cols = getColumns(getPropString(COLUMNS, evalContext), table);
		String numberFormat = getPropString(NUMBER_FORMAT, evalContext);
		String dateFormat = getPropString(DATE_FORMAT, evalContext);
		DecimalFormat nf;
		SimpleDateFormat df;
		try
		{
			// A null pattern falls back to the same default the definition gives. A malformed
			// pattern throws IllegalArgumentException, which becomes an EvaluationException below.
			nf = new DecimalFormat(numberFormat == null ? "#,##0.##" : numberFormat);
			df = new SimpleDateFormat(dateFormat == null ? "yyyy-MM-dd HH:mm" : dateFormat);
		}
		catch (IllegalArgumentException e)
		{
			throw new EvaluationException(this, "Invalid format: " + e.getMessage());
		}
		Boolean header = getPropBoolean(HEADER, evalContext);
		String style = getPropString(STYLE, evalContext);

		// The style is trimmed and escaped before it becomes the class attribute; a blank style
		// leaves the attribute out.
		StringBuilder sb = new StringBuilder("<table");
		if (style != null && !style.trim().isEmpty())
		{
			sb.append(" class=\"").append(StringEscapeUtils.escapeHtml(style.trim())).append('"');
		}
		sb.append('>');
		// An unset header property counts as true, so the header row is shown unless header is
		// explicitly false.
		if (header == null || header)
		{
			sb.append("<thead><tr>");
			for (int c : cols)
			{
				sb.append("<th>").append(StringEscapeUtils.escapeHtml(table.getColumnName(c))).append("</th>");
			}
			sb.append("</tr></thead>");
		}
		sb.append("<tbody>");
		for (int r = 0; r < table.getRowCount(); r++)
		{
			List<Object> row = table.getRow(r);
			sb.append("<tr>");
			for (int c : cols)
			{
				// A row shorter than the chosen column index renders an empty cell instead of
				// failing.
				Object v = c < row.size() ? row.get(c) : null;
				if (v instanceof Number)
				{
					// NaN renders as an empty cell; any other number goes through nf, e.g.
					// 1234.567 with #,##0.## gives 1,234.57.
					double n = ((Number) v).doubleValue();
					sb.append("<td style=\"text-align:right\">").append(Double.isNaN(n) ? "" : nf.format(v)).append("</td>");
				}
				else
				{
					// Dates use the date format, e.g. yyyy-MM-dd HH:mm gives 2020-01-31 14:05;
					// other values use toString, and the text is escaped either way.
					String s = v == null ? "" : v instanceof Date ? df.format((Date) v) : v.toString();
					sb.append("<td>").append(StringEscapeUtils.escapeHtml(s)).append("</td>");
				}
			}
			sb.append("</tr>");
		}
		sb.append("</tbody></table>");

		// The head section is the empty string; the source table is attached as the data and its
		// metric is copied over.
		Html ret = new Html(table.getName(), table.getObject(), table.getInterval(), "", sb.toString());
		ret.setMetric(table.getMetric());
		ret.setData(table);
		return ret;
	}

	/**
	 * The indexes of the named columns in the order given, or of all columns.
	 */
	private List<Integer> getColumns(String columns, TableData table) throws EvaluationException
	{
		List<Integer> ret = new ArrayList<Integer>();
		// Null or blank columns select every column in table order, e.g. 0, 1, 2 for three
		// columns.
		if (columns == null || columns.trim().isEmpty())
		{
			for (int c = 0; c < table.getColumnCount(); c++)
			{
				ret.add(c);
			}
			return ret;
		}
		// Names are trimmed and empty entries skipped, so "b, ,a" gives the index of b and then of
		// a; a repeated name shows its column twice.
		for (String name : columns.split(","))
		{
			name = name.trim();
			if (name.isEmpty())
			{
				continue;
			}
			// Matching is exact and case-sensitive; when column names repeat, the first index
			// wins.
			int c = table.getColumnNames().indexOf(name);
			if (c < 0)
			{
				throw new EvaluationException(this, "The table '" + table.getName() + "' has no column '" + name + "'.");
			}
			ret.add(c);
		}
		return ret;
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		return Arrays.asList(Html.class, HtmlArray.class);
	}

	@Override
	public String getName()
	{
		return "table-format";
	}
}
