/*
 * Writes, clears and reads the cookie that names the login route. Every value passes through
 * normalize, which trims and lower-cases it and accepts only the three known types, so nothing
 * else from the session or the request reaches a response. syncFromAuthenticatedSession copies the
 * session attribute into the cookie, and getCookieValue reads it back once the session is gone.
 */
package com.sl.surveyor.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A cookie that remembers how the user logged in ("oauth", "local" or "ldap"), so that the
 * session-timeout page can send the user back to the right login route after the session is gone.
 * It mirrors the session attribute {@value #SESSION_AUTH_TYPE}. Every method accepts null
 * arguments and then does nothing.
 */
public final class SurveyorAuthRoutingCookie
{
	public static final String COOKIE_NAME = "SURVEYOR-AUTH-ROUTE";
	static final String SESSION_AUTH_TYPE = "surveyor.auth.type";

	private static final String[] AUTH_TYPES = { "oauth", "local", "ldap" };

	private SurveyorAuthRoutingCookie()
	{
	}

	/**
	 * Sets the cookie to an authentication type; an unknown type is not written.
	 */
	public static void setAuthTypeCookie(HttpServletResponse response, String contextPath, boolean secure,
			String authType)
	{
		String value = normalize(authType);
		if (response == null || value == null)
		{
			return;
		}
		// A max age of -1 makes it a browser-session cookie, which is dropped when the browser
		// closes.
		response.addCookie(build(value, contextPath, secure, -1));
	}

	/**
	 * Sets the cookie from the authentication type of the logged-in session, or clears it when the
	 * session has no known type.
	 */
	public static void syncFromAuthenticatedSession(HttpServletRequest request, HttpServletResponse response,
			HttpSession session)
	{
		if (request == null || response == null)
		{
			return;
		}
		Object type = session == null ? null : session.getAttribute(SESSION_AUTH_TYPE);
		// toString lets a non-String attribute still match; for example, text " LDAP " becomes
		// "ldap".
		String value = normalize(type == null ? null : type.toString());
		if (value == null)
		{
			clear(request, response);
		}
		else
		{
			setAuthTypeCookie(response, request.getContextPath(), request.isSecure(), value);
		}
	}

	public static void clear(HttpServletRequest request, HttpServletResponse response)
	{
		if (request == null || response == null)
		{
			return;
		}
		// A max age of 0 with the same name and path tells the browser to delete the cookie, so
		// the path has to match the one used when it was set.
		response.addCookie(build("", request.getContextPath(), request.isSecure(), 0));
	}

	/**
	 * The authentication type carried by the cookies, or null when the cookie is absent or holds
	 * anything else.
	 */
	public static String getCookieValue(Cookie[] cookies)
	{
		if (cookies == null)
		{
			return null;
		}
		for (Cookie cookie : cookies)
		{
			if (cookie != null && COOKIE_NAME.equals(cookie.getName()))
			{
				// Only the first cookie with this name counts; an unknown value there gives null
				// even if a later cookie is valid.
				return normalize(cookie.getValue());
			}
		}
		return null;
	}

	private static Cookie build(String value, String contextPath, boolean secure, int maxAge)
	{
		Cookie cookie = new Cookie(COOKIE_NAME, value);
		// Scoped to the context path, or to "/" for the root context, whose path is empty.
		cookie.setPath(contextPath == null || contextPath.trim().length() == 0 ? "/" : contextPath);
		cookie.setHttpOnly(true);
		cookie.setSecure(secure);
		cookie.setMaxAge(maxAge);
		return cookie;
	}

	private static String normalize(String authType)
	{
		if (authType == null)
		{
			return null;
		}
		String t = authType.trim().toLowerCase();
		for (String known : AUTH_TYPES)
		{
			if (known.equals(t))
			{
				return known;
			}
		}
		return null;
	}
}
