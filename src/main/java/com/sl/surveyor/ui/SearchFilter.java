/*
 * Turns the filter text into a compiled pattern on first use and tests names against it; the
 * pattern is cached in a transient field, so a deserialized filter compiles it again. matches()
 * tests one name, and filterItems() keeps the matching items of a collection until limit of them
 * have been kept.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.AnObjectInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * A filter on the names of objects and groups, as typed into a selector's filter box. The text is
 * a regular expression when regex is set, else a wildcard pattern ("*" any characters, "?" one)
 * when it holds wildcards, else a part of the name; an empty text matches every name. At most
 * limit items pass (null: no limit). A filter the user typed is "user defined"; those built by
 * the program are not.
 */
public class SearchFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String filterText;

	private final boolean regex;

	private final boolean caseSensitive;

	private final Integer limit;

	private final boolean userDefined;

	private transient Pattern pattern;

	public SearchFilter(String filterText, boolean regex, boolean caseSensitive, Integer limit)
	{
		this(filterText, regex, caseSensitive, limit, false);
	}

	public SearchFilter(String filterText, boolean regex, boolean caseSensitive, Integer limit, boolean userDefined)
	{
		this.filterText = filterText == null ? "" : filterText;
		this.regex = regex;
		this.caseSensitive = caseSensitive;
		this.limit = limit;
		this.userDefined = userDefined;
	}

	public String getFilterText()
	{
		return filterText;
	}

	public Integer getLimit()
	{
		return limit;
	}

	public boolean isUserDefined()
	{
		return userDefined;
	}

	/** Whether the name passes the filter (the limit aside). */
	public boolean matches(String name)
	{
		if (filterText.isEmpty())
		{
			return true;
		}
		// Uses find, so plain text or a regex matches anywhere in the name unless the regex
		// anchors itself, while a wildcard pattern is anchored at both ends. An invalid regex
		// makes Pattern.compile throw PatternSyntaxException here.
		return name != null && getPattern().matcher(name).find();
	}

	/**
	 * The items whose names pass the filter, in their order, at most limit of them.
	 */
	public Collection<AnObjectInterface> filterItems(Collection<? extends AnObjectInterface> items)
	{
		Collection<AnObjectInterface> ret = new ArrayList<AnObjectInterface>();
		for (AnObjectInterface item : items)
		{
			// Checked before matching, so the loop stops as soon as limit items are kept; a limit
			// of 0 gives an empty result.
			if (limit != null && ret.size() >= limit)
			{
				break;
			}
			if (matches(item.getName()))
			{
				ret.add(item);
			}
		}
		return ret;
	}

	private Pattern getPattern()
	{
		if (pattern == null)
		{
			String expr;
			if (regex)
			{
				expr = filterText;
			}
			else if (filterText.indexOf('*') >= 0 || filterText.indexOf('?') >= 0)
			{
				StringBuilder sb = new StringBuilder("^");
				// The split cuts before and after every "*" and "?": "a*b?" gives "a", "*", "b",
				// "?" and the pattern ^\Qa\E.*\Qb\E.$; empty parts are skipped.
				for (String part : filterText.split("((?<=[*?])|(?=[*?]))"))
				{
					if (part.equals("*"))
					{
						sb.append(".*");
					}
					else if (part.equals("?"))
					{
						sb.append('.');
					}
					else if (!part.isEmpty())
					{
						sb.append(Pattern.quote(part));
					}
				}
				expr = sb.append('$').toString();
			}
			else
			{
				// Plain text is quoted, so characters such as "." match only themselves.
				expr = Pattern.quote(filterText);
			}
			// UNICODE_CASE makes the case-insensitive match cover non-ASCII letters too.
			pattern = Pattern.compile(expr, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		}
		return pattern;
	}

	@Override
	public String toString()
	{
		return filterText;
	}
}
