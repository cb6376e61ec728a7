/*
 * Applies one XStream mapping call to each field name in a list, all for the same class.
 */
package com.sl.surveyor.utils;

import com.thoughtworks.xstream.XStream;

/**
 * Shorthands for XStream mappings.
 */
public final class XStreamUtils
{
	private XStreamUtils()
	{
	}

	/**
	 * Writes each of the named fields of the class as an XML attribute.
	 */
	public static void useAttributesFor(XStream x, Class<?> c, String... fields)
	{
		for (String field : fields)
		{
			x.useAttributeFor(c, field);
		}
	}

	/**
	 * Names each of the given camel-case fields in lower case with a '-' before each former
	 * upper-case letter, so createdDate is written as created-date.
	 */
	public static void aliasFieldsCamelCaseToHyphenated(XStream x, Class<?> c, String... fields)
	{
		for (String field : fields)
		{
			x.aliasField(toHyphenated(field), c, field);
		}
	}

	/**
	 * Each upper-case character becomes '-' plus its lower case, so createdDate gives
	 * created-date. A leading capital also gets a dash, so Id gives -id. Digits and other
	 * characters pass unchanged.
	 */
	static String toHyphenated(String camelCase)
	{
		StringBuilder sb = new StringBuilder(camelCase.length() + 4);
		for (char ch : camelCase.toCharArray())
		{
			if (Character.isUpperCase(ch))
			{
				sb.append('-').append(Character.toLowerCase(ch));
			}
			else
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
