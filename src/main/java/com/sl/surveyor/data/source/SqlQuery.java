/*
 * Holds one query's identity (name, metric path, platform, schema) and its editable content (SQL,
 * description, row processor, column processors). Package code may rename a query or change its
 * metric path. Its content is replaced as a whole through setContent and compared through
 * sameContent. Both the copy constructor and setContent go through setProcessors, so each query
 * owns its own processor maps, with lower-cased column keys.
 */
package com.sl.surveyor.data.source;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One query of a module's query file: a SQL statement (or, for a Web-API module, a request URL
 * template) for a metric, a discovery, a schema or a filter.
 * <p/>
 * A null schema means "Any Schema". For a discovery query the metric path holds the group name
 * (the same as the query name). For a filter the metric path is the metric's path without its
 * leading "/" ("" for the type itself); the datasource condition is kept as the SQL and the object
 * condition as the description.
 * <p/>
 * The query file owns and edits its queries; everyone else only reads them.
 */
public class SqlQuery
{
	private String queryName;
	private String metricPath;
	private String platform;
	private String schema;
	private String sql;
	private String description;
	private String rowProcessor;
	/**
	 * Starts empty rather than null, and setProcessors always assigns a new map, so getProcessors
	 * and processorStrings never see null.
	 */
	private Map<String, LinkedHashMap<Pattern, Pattern>> processors = new LinkedHashMap<String, LinkedHashMap<Pattern, Pattern>>();

	/** The kind and object type of the query within its file (set by the query file). */
	SqlQueryFile.QueryType queryType;
	String typePath;

	/**
	 * The arguments other than metricPath may be null; a query built with nulls serves as a match
	 * template (see {@link SqlQueryFile.QueryType#matches(SqlQuery, SqlQuery)}).
	 */
	public SqlQuery(String queryName, String metricPath, String platform, String schema, String sql, String description,
			String rowProcessor)
	{
		this.queryName = queryName;
		this.metricPath = metricPath;
		this.platform = platform;
		this.schema = schema;
		this.sql = sql;
		this.description = description;
		this.rowProcessor = rowProcessor;
	}

	/** A copy with its own processor maps. */
	SqlQuery(SqlQuery other)
	{
		// The copy keeps queryType and typePath, so it matches the same entry of the query file.
		// Its processor maps are new, so edits to them do not reach the original.
		this(other.queryName, other.metricPath, other.platform, other.schema, other.sql, other.description,
				other.rowProcessor);
		setProcessors(other.processors);
		this.queryType = other.queryType;
		this.typePath = other.typePath;
	}

	public String getQueryName()
	{
		return queryName;
	}

	public String getMetricPath()
	{
		return metricPath;
	}

	/** The platform name, "all" for every platform. */
	public String getPlatform()
	{
		return platform;
	}

	/** Null means "Any Schema". */
	public String getSchema()
	{
		return schema;
	}

	public String getSql()
	{
		return sql;
	}

	public String getDescription()
	{
		return description;
	}

	/** Groovy source run on each result row, or null. */
	public String getRowProcessor()
	{
		return rowProcessor;
	}

	/** For a filter: the JavaScript condition on the datasource properties (kept as the SQL). */
	public String getDatasourceCondition()
	{
		return sql;
	}

	/** For a filter: the JavaScript condition on the objects (kept as the description). */
	public String getObjectCondition()
	{
		return description;
	}

	/** Column name (lower case) to the ordered regular expressions and their replacements. */
	public Map<String, LinkedHashMap<Pattern, Pattern>> getProcessors()
	{
		return processors;
	}

	/**
	 * The setters are package-private, so only the query file's package can change a query after
	 * construction.
	 */
	void setQueryName(String queryName)
	{
		this.queryName = queryName;
	}

	void setMetricPath(String metricPath)
	{
		this.metricPath = metricPath;
	}

	void setSql(String sql)
	{
		this.sql = sql;
	}

	void setDescription(String description)
	{
		this.description = description;
	}

	void setRowProcessor(String rowProcessor)
	{
		this.rowProcessor = rowProcessor;
	}

	void setProcessors(Map<String, LinkedHashMap<Pattern, Pattern>> procs)
	{
		processors = new LinkedHashMap<String, LinkedHashMap<Pattern, Pattern>>();
		// A null argument leaves the query with an empty processor map.
		if (procs != null)
		{
			for (Map.Entry<String, LinkedHashMap<Pattern, Pattern>> e : procs.entrySet())
			{
				// Keys are lower-cased so that lookups by a lower-case column name find them. Two
				// keys that differ only in case collapse into one, and the later entry wins. Each
				// inner map is copied in its own order.
				processors.put(e.getKey().toLowerCase(), new LinkedHashMap<Pattern, Pattern>(e.getValue()));
			}
		}
	}

	/** Copy the editable content (SQL, description, row processor, processors) of the other query. */
	void setContent(SqlQuery other)
	{
		this.sql = other.sql;
		this.description = other.description;
		this.rowProcessor = other.rowProcessor;
		setProcessors(other.processors);
	}

	/** True when the editable content equals the other query's. */
	boolean sameContent(SqlQuery other)
	{
		// Objects.equals counts two nulls as equal, so two queries with no row processor match on
		// that field.
		return Objects.equals(sql, other.sql) && Objects.equals(description, other.description)
				&& Objects.equals(rowProcessor, other.rowProcessor)
				&& processorStrings(processors).equals(processorStrings(other.processors));
	}

	/**
	 * Pattern does not override equals, so patterns are compared through their source strings. Two
	 * patterns compiled separately from the same regular expression therefore count as the same.
	 */
	private static Map<String, Map<String, String>> processorStrings(Map<String, LinkedHashMap<Pattern, Pattern>> procs)
	{
		Map<String, Map<String, String>> ret = new LinkedHashMap<String, Map<String, String>>();
		for (Map.Entry<String, LinkedHashMap<Pattern, Pattern>> e : procs.entrySet())
		{
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (Map.Entry<Pattern, Pattern> p : e.getValue().entrySet())
			{
				m.put(p.getKey().pattern(), p.getValue().pattern());
			}
			ret.put(e.getKey(), m);
		}
		return ret;
	}

	@Override
	public String toString()
	{
		// For example, a query with no name, metric path cpu/usage and no platform or schema
		// prints as "cpu/usage (all, Any Schema)".
		return (queryName != null ? queryName : metricPath) + " (" + (platform == null ? "all" : platform) + ", "
				+ (schema == null ? "Any Schema" : schema) + ")";
	}
}
