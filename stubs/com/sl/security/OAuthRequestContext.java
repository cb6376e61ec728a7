// Stand-in for com.sl.security.OAuthRequestContext of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import javax.servlet.http.HttpServletRequest;

/** The request of the current thread while it calls request.login("oauth", "oauth"), for the JAAS login module. */
public final class OAuthRequestContext
{
	public static final ThreadLocal<HttpServletRequest> OAUTH_REQUEST_CONTEXT = new ThreadLocal<HttpServletRequest>();

	private OAuthRequestContext()
	{
	}
}
