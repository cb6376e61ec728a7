/*
 * Checks the cookie that remembers which login route a session used, without a servlet container.
 * The response proxy records every addCookie call in the added list, so each step asserts on the
 * next index. The first test writes an "oauth" cookie, drops an unknown route and copies the route
 * from a session attribute. It then clears the cookie when the session has no route. The second
 * test covers null arguments and a cookie that carries a foreign value.
 */
package com.sl.surveyor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class SurveyorAuthRoutingCookieTest
{
	private final List<Cookie> added = new ArrayList<Cookie>();

	/**
	 * The proxy answers every response method with null and only keeps addCookie's argument, so
	 * the list is the full record of cookies written.
	 */
	private final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
				if (m.getName().equals("addCookie"))
				{
					added.add((Cookie) a[0]);
				}
				return null;
			});

	/**
	 * The proxy request answers only getContextPath and isSecure, and returns null for any other
	 * method.
	 */
	private static HttpServletRequest request(String contextPath, boolean secure)
	{
		return (HttpServletRequest) Proxy.newProxyInstance(SurveyorAuthRoutingCookieTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getContextPath") ? contextPath
						: m.getName().equals("isSecure") ? (Object) secure : null);
	}

	/**
	 * The session proxy serves getAttribute from a map that holds only the "surveyor.auth.type"
	 * key, so a null authType looks like a session with no route.
	 */
	private static HttpSession session(Object authType)
	{
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("surveyor.auth.type", authType);
		return (HttpSession) Proxy.newProxyInstance(SurveyorAuthRoutingCookieTest.class.getClassLoader(),
				new Class<?>[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getAttribute") ? attrs.get(a[0]) : null);
	}

	@Test
	void cookieFollowsTheSessionLoginRoute()
	{
		// With context path "/surveyor" and secure set to true, the cookie should take that path
		// and be both HttpOnly and Secure.
		SurveyorAuthRoutingCookie.setAuthTypeCookie(response, "/surveyor", true, "oauth");
		Cookie c = added.get(0);
		assertEquals("oauth", c.getValue());
		assertEquals("/surveyor", c.getPath());
		assertTrue(c.isHttpOnly() && c.getSecure());
		// A null entry in the cookie array is skipped rather than failing the lookup.
		assertEquals("oauth", SurveyorAuthRoutingCookie.getCookieValue(new Cookie[] { null, c }));

		// "kerberos" is not an accepted route, so no cookie is added and the list still holds one
		// entry.
		SurveyorAuthRoutingCookie.setAuthTypeCookie(response, "", false, "kerberos");
		assertEquals(1, added.size(), "unknown routes are not written");

		SurveyorAuthRoutingCookie.syncFromAuthenticatedSession(request("", false), response, session("ldap"));
		assertEquals("ldap", added.get(1).getValue());
		// An empty context path is written as the root path "/".
		assertEquals("/", added.get(1).getPath());

		// A session without a route clears the cookie: same name, max age 0 and the request's
		// context path "/s".
		SurveyorAuthRoutingCookie.syncFromAuthenticatedSession(request("/s", false), response, session(null));
		Cookie cleared = added.get(2);
		assertEquals(c.getName(), cleared.getName());
		assertEquals(0, cleared.getMaxAge());
		assertEquals("/s", cleared.getPath());
		assertNull(SurveyorAuthRoutingCookie.getCookieValue(new Cookie[] { cleared }));
	}

	@Test
	void foreignValuesAndMissingArgumentsAreIgnored()
	{
		assertNull(SurveyorAuthRoutingCookie.getCookieValue(null));
		// A cookie with the right name but the value "admin" is not an accepted route, so the
		// lookup returns null.
		assertNull(SurveyorAuthRoutingCookie.getCookieValue(
				new Cookie[] { new Cookie(SurveyorAuthRoutingCookie.COOKIE_NAME, "admin") }));
		// Clearing with a null request writes nothing.
		SurveyorAuthRoutingCookie.clear(null, response);
		assertEquals(0, added.size());
	}
}
