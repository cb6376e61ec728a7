// Stand-in for com.sl.security.OAuthSharedSession of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The link between a Surveyor HTTP session and the sign-in service's session, made by the JAAS login
 * module when an OAuth sign-in succeeds. The link carries the CSRF token the browser sends back in
 * X-Surveyor-Activity when it reports user activity.
 */
public final class OAuthSharedSession
{
	static final String LINKED = "oauth.shared.linked";
	static final String CSRF = "oauth.shared.csrf";
	static final String LAST_ACTIVITY = "oauth.shared.lastActivity";
	/** idle timeout reported when the session itself never times out */
	private static final int DEFAULT_IDLE_SECONDS = 1800;
	private static final SecureRandom random = new SecureRandom();

	private OAuthSharedSession()
	{
	}

	public static boolean isLinked(HttpSession s)
	{
		try
		{
			return s != null && Boolean.TRUE.equals(s.getAttribute(LINKED));
		}
		catch (IllegalStateException e)
		{
			return false;
		}
	}

	public static boolean validCsrf(HttpSession s, String headerValue)
	{
		if (!isLinked(s) || headerValue == null)
			return false;
		Object token = s.getAttribute(CSRF);
		return token instanceof String && MessageDigest.isEqual(((String) token).getBytes(StandardCharsets.UTF_8),
				headerValue.trim().getBytes(StandardCharsets.UTF_8));
	}

	/** The state the browser polls: linked, idleTimeoutSeconds, csrfToken and lastActivity (ms, when known). */
	public static Map<String, Object> snapshot(HttpSession s)
	{
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		boolean linked = isLinked(s);
		ret.put("linked", linked);
		int idle = DEFAULT_IDLE_SECONDS;
		try
		{
			if (s != null && s.getMaxInactiveInterval() > 0)
				idle = s.getMaxInactiveInterval();
			if (linked)
			{
				ret.put("csrfToken", s.getAttribute(CSRF));
				Object last = s.getAttribute(LAST_ACTIVITY);
				if (last instanceof Number)
					ret.put("lastActivity", last);
			}
		}
		catch (IllegalStateException e)
		{
			ret.put("linked", false);
		}
		ret.put("idleTimeoutSeconds", idle);
		return ret;
	}

	public static void clear(HttpSession s)
	{
		if (s == null)
			return;
		try
		{
			s.removeAttribute(LINKED);
			s.removeAttribute(CSRF);
			s.removeAttribute(LAST_ACTIVITY);
		}
		catch (IllegalStateException e)
		{
			// already invalidated: nothing left to clear
		}
	}

	/** Links the session after an OAuth sign-in, with a fresh CSRF token. */
	static void link(HttpSession s)
	{
		byte[] b = new byte[24];
		random.nextBytes(b);
		s.setAttribute(CSRF, Base64.getUrlEncoder().withoutPadding().encodeToString(b));
		s.setAttribute(LINKED, Boolean.TRUE);
	}

	/** Records user activity reported by the browser. */
	static void touch(HttpSession s)
	{
		try
		{
			s.setAttribute(LAST_ACTIVITY, System.currentTimeMillis());
		}
		catch (IllegalStateException e)
		{
			// invalidated meanwhile
		}
	}
}
