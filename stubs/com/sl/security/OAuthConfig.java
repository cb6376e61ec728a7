// Stand-in for com.sl.security.OAuthConfig of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * The sign-in service settings of oauth.properties in the app home. Without the file OAuth is disabled.
 * Keys (URLs may hold "{server}", replaced by the server name of the request):
 * enabled (default true), authorizeUrl, tokenUrl, logoutUrl, userinfoUrl, agentUrl, clientId, clientSecret,
 * trustAllCertificates (false), connectionTimeoutMillis (10000), tokenCheckEnabled (true),
 * tokenLifetimeSeconds (3600), tokenRefreshThresholdSeconds (300), sessionStatusCheckEnabled (false),
 * sessionStatusCheckIntervalSeconds (60), browserHeartbeatIntervalSeconds (60),
 * agentCookieNames (comma-separated names of the sign-in service's own cookies).
 */
public class OAuthConfig
{
	private static OAuthConfig current;
	private static long currentStamp = Long.MIN_VALUE;

	private final Properties props;
	/** whether oauth.properties exists */
	private final boolean present;

	private OAuthConfig(Properties props, boolean present)
	{
		this.props = props;
		this.present = present;
	}

	/** The settings as oauth.properties holds them now; never null. */
	public static synchronized OAuthConfig getInstance()
	{
		File f = XmlFile.inAppHome("oauth.properties");
		long stamp = f == null || !f.isFile() ? -1 : f.lastModified() * 31 + f.length();
		if (current == null || stamp != currentStamp)
		{
			current = new OAuthConfig(LDAPConfig.load("oauth.properties"), stamp != -1);
			currentStamp = stamp;
		}
		return current;
	}

	public boolean isEnabled()
	{
		return present && bool("enabled", true)
				&& value("authorizeUrl") != null && value("tokenUrl") != null;
	}

	public boolean isTokenCheckEnabled()
	{
		return isEnabled() && bool("tokenCheckEnabled", true);
	}

	public boolean isSessionStatusCheckEnabled()
	{
		return isEnabled() && bool("sessionStatusCheckEnabled", false);
	}

	public long getSessionStatusCheckIntervalMillis()
	{
		return seconds("sessionStatusCheckIntervalSeconds", 60);
	}

	public long getTokenLifetimeMillis()
	{
		return seconds("tokenLifetimeSeconds", 3600);
	}

	public long getTokenRefreshThresholdMillis()
	{
		return seconds("tokenRefreshThresholdSeconds", 300);
	}

	public long getBrowserHeartbeatIntervalMillis()
	{
		return seconds("browserHeartbeatIntervalSeconds", 60);
	}

	public String getAuthorizeUrl(String serverName)
	{
		return url("authorizeUrl", serverName);
	}

	public String getTokenUrl(String serverName)
	{
		return url("tokenUrl", serverName);
	}

	/** The userinfo endpoint the session checks ask, or null when none is configured. */
	String getUserinfoUrl(String serverName)
	{
		return url("userinfoUrl", serverName);
	}

	/** The end-session URL with id_token_hint and post_logout_redirect_uri, or null without a logoutUrl. */
	public String getLogoutUrl(String serverName, String idTokenHint, String postLogoutRedirectUri)
	{
		String url = url("logoutUrl", serverName);
		if (url == null)
			return null;
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		if (idTokenHint != null && !idTokenHint.trim().isEmpty())
		{
			sb.append(sep).append("id_token_hint=").append(encode(idTokenHint.trim()));
			sep = '&';
		}
		if (postLogoutRedirectUri != null && !postLogoutRedirectUri.trim().isEmpty())
			sb.append(sep).append("post_logout_redirect_uri=").append(encode(postLogoutRedirectUri.trim()));
		return sb.toString();
	}

	public String getResolvedOAuthAgentUrl(String serverName)
	{
		String url = url("agentUrl", serverName);
		return url == null ? null : url.replaceAll("/+$", "");
	}

	/** scheme://host[:port] of the agent URL, or null. */
	public String getResolvedOAuthAgentOrigin(String serverName)
	{
		String url = getResolvedOAuthAgentUrl(serverName);
		if (url == null)
			return null;
		try
		{
			URI u = new URI(url);
			if (u.getScheme() == null || u.getHost() == null)
				return null;
			return u.getScheme() + "://" + u.getHost() + (u.getPort() >= 0 ? ":" + u.getPort() : "");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public String getClientId()
	{
		return value("clientId");
	}

	public String getClientSecret()
	{
		return value("clientSecret");
	}

	public boolean isTrustAllCertificates()
	{
		return bool("trustAllCertificates", false);
	}

	public int getConnectionTimeout()
	{
		return (int) number("connectionTimeoutMillis", 10000);
	}

	/** The names of the sign-in service's own cookies (agentCookieNames). */
	String[] getAgentCookieNames()
	{
		String v = value("agentCookieNames");
		return v == null ? new String[0] : v.trim().split("\\s*,\\s*");
	}

	private String value(String key)
	{
		String v = props.getProperty(key);
		return v == null || v.trim().isEmpty() ? null : v.trim();
	}

	private boolean bool(String key, boolean dflt)
	{
		String v = value(key);
		return v == null ? dflt : Boolean.parseBoolean(v);
	}

	private long number(String key, long dflt)
	{
		String v = value(key);
		try
		{
			return v == null ? dflt : Long.parseLong(v);
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}

	private long seconds(String key, long dflt)
	{
		return number(key, dflt) * 1000L;
	}

	private String url(String key, String serverName)
	{
		String v = value(key);
		return v == null ? null : v.replace("{server}", serverName == null ? "localhost" : serverName);
	}

	private static String encode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
