/*
 * Turns a URL query string into an ordered map, and from that, using the types of a view's
 * required properties, into the view's typed evaluation context; the three buildEvalContext
 * overloads all end in the map version. Type names are numeric codes or names known to
 * PropertyDef, and values are converted by PropertyUtils.toObject. buildPDFEngine separately sets
 * up a PD4ML engine from the page properties of an Html.
 */
package com.sl.surveyor.servlets;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4ML;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.report.store.ViewInfo;

/**
 * Helpers for view inputs given as URL query strings, and for the PDF engine.
 */
public final class ServletUtils
{
	private static final Logger logger = Logger.getLogger(ServletUtils.class);

	/** page sizes in points (1/72 inch), portrait */
	private static final Map<String, Dimension> PAGE_SIZES = new HashMap<String, Dimension>();
	static
	{
		// Stored as portrait width by height; buildPDFEngine swaps them for landscape.
		PAGE_SIZES.put("A3", new Dimension(842, 1191));
		PAGE_SIZES.put("A4", new Dimension(595, 842));
		PAGE_SIZES.put("A5", new Dimension(420, 595));
		PAGE_SIZES.put("LETTER", new Dimension(612, 792));
		PAGE_SIZES.put("LEGAL", new Dimension(612, 1008));
		PAGE_SIZES.put("TABLOID", new Dimension(792, 1224));
		PAGE_SIZES.put("LEDGER", new Dimension(792, 1224));
	}
	private static final String DEFAULT_PAGE_SIZE = "A4";

	/** page margins in points */
	private static final int PAGE_MARGIN = 54;

	private ServletUtils()
	{
	}

	/**
	 * The parameters of a query string such as "a=1&b=x+y", URL-decoded (UTF-8), in their order.
	 * A parameter without '=' has the value "". Null or empty gives an empty map; the map is always
	 * a new mutable one.
	 */
	public static Map<String, Object> convertQueryStringToMap(String qs)
	{
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		if (qs == null)
		{
			return ret;
		}
		// Accepts the query with or without its leading '?'.
		String query = qs.startsWith("?") ? qs.substring(1) : qs;
		// Empty pairs, as in "a=1&&b" or after a trailing '&', are skipped; a repeated key keeps
		// its last value.
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			// Splits at the first '=' only, so "a=b=c" gives key a and value "b=c".
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			ret.put(key, value);
		}
		return ret;
	}

	private static String decode(String s)
	{
		try
		{
			// URLDecoder also turns '+' into a space: "x+y" becomes "x y".
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			// a stray '%' that starts no escape: keep the text as it is
			return s;
		}
	}

	public static Map<String, Object> buildEvalContext(ViewInfo view, String queryString)
	{
		// Uses the view's required properties, ids mapped to type names or codes.
		return buildEvalContext(view.getRequiredProperties(), queryString);
	}

	public static Map<String, Object> buildEvalContext(Map<String, String> requiredProps, String queryString)
	{
		return buildEvalContext(requiredProps, convertQueryStringToMap(queryString));
	}

	/**
	 * The evaluation context of a view for the given inputs. The input of every required property
	 * (id to type name or type code) is converted to its typed value (object, group, interval,
	 * metric, date, number, ...); an input that cannot be converted maps to null. Other inputs keep
	 * their values. Returns a new mutable map.
	 */
	public static Map<String, Object> buildEvalContext(Map<String, String> requiredProps, Map<String, ?> params)
	{
		// A plain HashMap, so unlike the parsed query the context keeps no input order.
		Map<String, Object> ret = new HashMap<String, Object>();
		if (params == null)
		{
			return ret;
		}
		for (Map.Entry<String, ?> entry : params.entrySet())
		{
			String key = entry.getKey();
			Object value = entry.getValue();
			String typeName = requiredProps == null ? null : requiredProps.get(key);
			// Inputs the view does not declare pass through unchanged, as do declared ones whose
			// type is unknown.
			if (typeName == null)
			{
				ret.put(key, value);
				continue;
			}
			int type = toType(typeName);
			if (type < 0)
			{
				logger.warn("Unknown type '" + typeName + "' of view input '" + key + "'");
				ret.put(key, value);
				continue;
			}
			try
			{
				ret.put(key, PropertyUtils.toObject(key, type, toInputString(value), false));
			}
			catch (RuntimeException e)
			{
				logger.debug("Cannot convert view input '" + key + "': " + e.getMessage());
				// A failed conversion still leaves the key in the context, mapped to null.
				ret.put(key, null);
			}
		}
		return ret;
	}

	private static int toType(String typeName)
	{
		String t = typeName.trim();
		try
		{
			// A numeric name is taken as the type code itself, so "3" gives 3; other names are
			// looked up, and the caller treats a negative result as unknown.
			return Integer.parseInt(t);
		}
		catch (NumberFormatException e)
		{
			return PropertyDef.getType(t);
		}
	}

	/** a list of values (from JSON) becomes a comma-separated list */
	private static String toInputString(Object value)
	{
		if (value == null)
		{
			return null;
		}
		// Example: a list [1, 2, 3] becomes "1,2,3"; elements are written with toString and not
		// escaped.
		if (value instanceof Collection)
		{
			StringBuilder sb = new StringBuilder();
			for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext();)
			{
				sb.append(it.next());
				if (it.hasNext())
				{
					sb.append(',');
				}
			}
			return sb.toString();
		}
		return value.toString();
	}

	/**
	 * A PDF engine set up with the page size ("page-size": A3, A4, A5, Letter, Legal, Tabloid;
	 * A4 by default), the orientation ("page-orientation", by default the configured one) and the
	 * HTML width in pixels ("page-html-width") of the HTML, and margins of 54 points.
	 */
	public static PD4ML buildPDFEngine(Html html)
	{
		PD4ML engine = new PD4ML();

		Object sizeProp = html.getProperty("page-size");
		// A blank or missing size means A4; names are upper-cased first, so "letter" finds LETTER,
		// and an unknown name such as "B5" logs a warning and uses A4.
		String sizeName = sizeProp == null || sizeProp.toString().trim().isEmpty() ? DEFAULT_PAGE_SIZE : sizeProp.toString().trim().toUpperCase();
		Dimension size = PAGE_SIZES.get(sizeName);
		if (size == null)
		{
			logger.warn("Unknown page size '" + sizeProp + "', using " + DEFAULT_PAGE_SIZE);
			size = PAGE_SIZES.get(DEFAULT_PAGE_SIZE);
		}

		Object orientationProp = html.getProperty("page-orientation");
		String orientation = orientationProp == null || orientationProp.toString().trim().isEmpty()
				? App.getConfig().getPageOrientationDefault() : orientationProp.toString().trim();
		// Any orientation other than "landscape", in any case, keeps portrait.
		if ("landscape".equalsIgnoreCase(orientation))
		{
			// For example, A4 becomes 842 x 595 points.
			size = new Dimension(size.height, size.width);
		}
		engine.setPageSize(size);
		// 54 points is three quarters of an inch on every side.
		engine.setPageInsets(new Insets(PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN));

		Object width = html.getProperty("page-html-width");
		// Only a positive Number is used; a width given as text, such as "800", is ignored.
		if (width instanceof Number && ((Number) width).intValue() > 0)
		{
			engine.setHtmlWidth(((Number) width).intValue());
		}
		return engine;
	}
}
