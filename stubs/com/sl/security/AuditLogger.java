// Stand-in for com.sl.security.AuditLogger of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/** Writes security events to the log4j logger "audit". */
public class AuditLogger
{
	private static final Logger logger = Logger.getLogger("audit");

	public enum AuditAction
	{
		LOGIN, LOGIN_FAILED, LOGOUT
	}

	public enum AuditComponent
	{
		AUTHENTICATION_SSO, AUTHENTICATION_LDAP, AUTHENTICATION_LOCAL
	}

	public static void logSecurityEvent(String user, AuditAction action, String clientIp, String sessionId,
			AuditComponent component, String message)
	{
		String line = "action=" + action + " component=" + component + " user=" + clean(user) + " clientIp=" + clean(clientIp)
				+ " session=" + (sessionId == null ? "-" : clean(sessionId)) + " message=" + clean(message);
		if (action == AuditAction.LOGIN_FAILED)
			logger.warn(line);
		else
			logger.info(line);
	}

	/** The first X-Forwarded-For hop when a proxy sent one, else the remote address. */
	public static String getClientIpAddress(HttpServletRequest req)
	{
		if (req == null)
			return null;
		String fwd = req.getHeader("X-Forwarded-For");
		if (fwd != null)
		{
			String first = fwd.split(",")[0].trim();
			if (!first.isEmpty() && !"unknown".equalsIgnoreCase(first))
				return first;
		}
		return req.getRemoteAddr();
	}

	/** Keeps one event on one log line. */
	private static String clean(String s)
	{
		return s == null ? "-" : s.replaceAll("[\\r\\n\\t]", "_");
	}
}
