/*
 * Checks the servlet query-string helpers. convertQueryStringToMap decodes keys and values into a
 * map that keeps their order. buildEvalContext converts the inputs named in the required map by
 * their type strings, maps an unconvertible value to null and passes the other parameters through
 * as decoded strings.
 */
package com.sl.surveyor.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServletUtilsTest
{
	@Test
	void queryStrings()
	{
		Map<String, Object> map = ServletUtils.convertQueryStringToMap("b=x+y&a=%C3%A9%26&flag&c=");
		// Keys come back in query order, so the map preserves insertion order.
		assertEquals(new ArrayList<String>(map.keySet()).toString(), "[b, a, flag, c]");
		// '+' decodes to a space, and "%C3%A9%26" decodes as UTF-8 to "é&".
		assertEquals("x y", map.get("b"));
		assertEquals("é&", map.get("a"));
		// A key with no '=' maps to an empty string, and so does "c=".
		assertEquals("", map.get("flag"));

		assertTrue(ServletUtils.convertQueryStringToMap(null).isEmpty());
		assertTrue(ServletUtils.convertQueryStringToMap("").isEmpty());
	}

	@Test
	void evalContextConvertsRequiredInputs()
	{
		Map<String, String> required = new HashMap<String, String>();
		required.put("count", "integer");
		required.put("flag", "8");
		required.put("when", "date");
		// count becomes the Integer 5 and flag becomes Boolean.TRUE. "never" can't be a date, so
		// when is kept as a null entry, and the unrequired "other" stays the decoded "x y".
		Map<String, Object> ctx = ServletUtils.buildEvalContext(required, "count=5&flag=true&when=never&other=x+y");
		assertEquals(5, ctx.get("count"));
		assertEquals(Boolean.TRUE, ctx.get("flag"));
		assertTrue(ctx.containsKey("when"));
		assertNull(ctx.get("when"), "an input that cannot be converted maps to null");
		assertEquals("x y", ctx.get("other"));
	}
}
