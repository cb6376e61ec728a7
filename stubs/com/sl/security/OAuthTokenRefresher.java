// Stand-in for com.sl.security.OAuthTokenRefresher of the maker's com.sl.security library (not served by any registry).
package com.sl.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Talks to the sign-in service for a signed-in OAuth session: refreshes its tokens at the token
 * endpoint and asks the userinfo endpoint (when oauth.properties names one) whether the sign-in is
 * still alive and which identity and access it carries. Without a userinfo endpoint the answers
 * come from the session's own tokens; no network is used unless configured.
 */
public class OAuthTokenRefresher
{
	private static final Logger logger = Logger.getLogger(OAuthTokenRefresher.class);
	private static final String BRIDGE_TOKEN_COOKIE = "SURVEYOR-VCM-LOGOUT-BRIDGE";
	/** the claims that name the user, in order of preference for the user name */
	static final String[] IDENTITY_CLAIMS = { "preferred_username", "email", "upn", "unique_name", "sub" };

	private final OAuthConfig config = OAuthConfig.getInstance();

	public enum SessionStatusCheckResult
	{
		ACTIVE, LOGGED_OUT, TRANSIENT_ERROR
	}

	/** The identity and access the sign-in service reports for the current user. */
	public static class CurrentAuthAgentState
	{
		private final Set<String> identifiers;
		private final String effectiveAccessFingerprint;
		private final String stableIdentityKey;
		private final boolean authoritative;

		CurrentAuthAgentState(Set<String> identifiers, String effectiveAccessFingerprint, String stableIdentityKey,
				boolean authoritative)
		{
			this.identifiers = identifiers;
			this.effectiveAccessFingerprint = effectiveAccessFingerprint;
			this.stableIdentityKey = stableIdentityKey;
			this.authoritative = authoritative;
		}

		/** Lower-case identifiers of the user; empty when unknown. */
		public Set<String> getIdentifiers()
		{
			return identifiers;
		}

		public String getEffectiveAccessFingerprint()
		{
			return effectiveAccessFingerprint;
		}

		public String getStableIdentityKey()
		{
			return stableIdentityKey;
		}

		/** False when the sign-in service could not answer. */
		public boolean hasAuthoritativeAccess()
		{
			return authoritative;
		}
	}

	public OAuthTokenRefresher()
	{
	}

	/** True when the token is within the threshold of its lifetime: now - loginTime > lifetime - threshold. */
	public static boolean shouldRefreshToken(long loginTimeMs, long lifetimeMs, long thresholdMs)
	{
		return System.currentTimeMillis() - loginTimeMs > lifetimeMs - thresholdMs;
	}

	public SessionStatusCheckResult checkSessionStatus(HttpServletRequest r)
	{
		HttpSession session = session(r);
		if (attr(session, "oauth.access_token") == null)
			return SessionStatusCheckResult.LOGGED_OUT;
		String url = config.getUserinfoUrl(r.getServerName());
		if (url == null)
			return SessionStatusCheckResult.ACTIVE;
		int status = userinfo(r, url).status;
		if ((status == 401 || status == 403) && attr(session, "oauth.refresh_token") != null && refreshTokens(r, null))
			status = userinfo(r, url).status;
		if (status == 200)
			return SessionStatusCheckResult.ACTIVE;
		return status == 401 || status == 403 ? SessionStatusCheckResult.LOGGED_OUT : SessionStatusCheckResult.TRANSIENT_ERROR;
	}

	/** Like checkSessionStatus, for a linked session; activity = true records user activity on it first. */
	public SessionStatusCheckResult checkSharedSession(HttpServletRequest r, boolean activity)
	{
		HttpSession session = session(r);
		if (!OAuthSharedSession.isLinked(session))
			return SessionStatusCheckResult.LOGGED_OUT;
		if (activity)
			OAuthSharedSession.touch(session);
		return checkSessionStatus(r);
	}

	/** Trades oauth.refresh_token for new tokens at the token endpoint; false when that is not possible or fails. */
	public boolean refreshTokens(HttpServletRequest r, HttpServletResponse resp)
	{
		HttpSession session = session(r);
		String refreshToken = attr(session, "oauth.refresh_token");
		String tokenUrl = config.getTokenUrl(r.getServerName());
		String clientId = config.getClientId();
		String clientSecret = config.getClientSecret();
		if (refreshToken == null || tokenUrl == null || clientId == null || clientSecret == null)
			return false;
		try
		{
			HttpURLConnection conn = open(tokenUrl);
			byte[] body = ("grant_type=refresh_token&refresh_token=" + enc(refreshToken) + "&client_id=" + enc(clientId)
					+ "&client_secret=" + enc(clientSecret)).getBytes(StandardCharsets.UTF_8);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Accept", "application/json");
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream())
			{
				os.write(body);
			}
			if (conn.getResponseCode() != 200)
			{
				logger.warn("Token refresh failed: HTTP " + conn.getResponseCode());
				return false;
			}
			JSONObject json = (JSONObject) new JSONParser().parse(read(conn.getInputStream()));
			Object access = json.get("access_token");
			if (!(access instanceof String))
				return false;
			session.setAttribute("oauth.access_token", access);
			if (json.get("id_token") instanceof String)
				session.setAttribute("oauth.id_token", json.get("id_token"));
			if (json.get("refresh_token") instanceof String)
				session.setAttribute("oauth.refresh_token", json.get("refresh_token"));
			Object expiresIn = json.get("expires_in");
			session.setAttribute("oauth.expires_in", expiresIn instanceof Number ? ((Number) expiresIn).intValue() : 300);
			session.setAttribute("oauth.loginTime", System.currentTimeMillis());
			return true;
		}
		catch (Exception e)
		{
			logger.warn("Token refresh failed: " + e.getMessage());
			return false;
		}
	}

	public CurrentAuthAgentState resolveCurrentOAuthAccessState(HttpServletRequest r)
	{
		return stateOf(currentClaims(r));
	}

	public CurrentAuthAgentState resolveCurrentAuthAgentState(HttpServletRequest r)
	{
		return resolveCurrentOAuthAccessState(r);
	}

	/** The sign-in state through the logout bridge token; unknown (not authoritative) without one. */
	public CurrentAuthAgentState resolveCurrentAuthAgentStateViaLogoutBridgeToken(HttpServletRequest r)
	{
		if (attr(session(r), "oauth.vcmLogoutBridgeToken") == null && cookie(r, BRIDGE_TOKEN_COOKIE) == null)
			return stateOf(null);
		return resolveCurrentOAuthAccessState(r);
	}

	public Set<String> resolveCurrentAuthAgentUserIdentifiers(HttpServletRequest r)
	{
		return resolveCurrentAuthAgentState(r).getIdentifiers();
	}

	/** True when the request carries one of the sign-in service's own cookies (agentCookieNames). */
	public boolean hasOAuthAgentCookies(HttpServletRequest r)
	{
		for (String name : config.getAgentCookieNames())
		{
			if (cookie(r, name) != null)
				return true;
		}
		return false;
	}

	/**
	 * The claims of the current sign-in: from the userinfo endpoint when one is configured, else from the
	 * session's id and access tokens (an empty map when they are not JWTs). Null when there is no
	 * sign-in or the endpoint could not answer.
	 */
	Map<?, ?> currentClaims(HttpServletRequest r)
	{
		HttpSession session = session(r);
		String accessToken = attr(session, "oauth.access_token");
		if (accessToken == null)
			return null;
		String url = config.getUserinfoUrl(r.getServerName());
		if (url != null)
			return userinfo(r, url).claims;
		Map<Object, Object> claims = new HashMap<Object, Object>(jwtClaims(accessToken));
		String idToken = attr(session, "oauth.id_token");
		if (idToken != null)
			claims.putAll(jwtClaims(idToken));
		return claims;
	}

	static CurrentAuthAgentState stateOf(Map<?, ?> claims)
	{
		if (claims == null)
			return new CurrentAuthAgentState(Collections.<String>emptySet(), null, null, false);
		Set<String> ids = new LinkedHashSet<String>();
		for (String c : IDENTITY_CLAIMS)
		{
			Object v = claims.get(c);
			if (v instanceof String && !((String) v).trim().isEmpty())
				ids.add(((String) v).trim().toLowerCase());
		}
		return new CurrentAuthAgentState(ids, OAuthAccessEvaluator.accessFingerprint(claims), null, true);
	}

	/** The user name the claims give, or null. */
	static String userName(Map<?, ?> claims)
	{
		for (String c : IDENTITY_CLAIMS)
		{
			Object v = claims.get(c);
			if (v instanceof String && !((String) v).trim().isEmpty())
				return ((String) v).trim();
		}
		return null;
	}

	private static class Userinfo
	{
		int status = -1;
		Map<?, ?> claims;
	}

	private Userinfo userinfo(HttpServletRequest r, String url)
	{
		Userinfo ret = new Userinfo();
		try
		{
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Authorization", "Bearer " + attr(session(r), "oauth.access_token"));
			conn.setRequestProperty("Accept", "application/json");
			ret.status = conn.getResponseCode();
			if (ret.status == 200)
			{
				Object parsed = new JSONParser().parse(read(conn.getInputStream()));
				if (parsed instanceof Map)
					ret.claims = (Map<?, ?>) parsed;
				else
					ret.status = -1;
			}
		}
		catch (Exception e)
		{
			logger.warn("The sign-in service did not answer: " + e.getMessage());
			ret.status = -1;
		}
		return ret;
	}

	/** The payload of a JWT, or an empty map when the token is not one. */
	private static Map<?, ?> jwtClaims(String token)
	{
		String[] parts = token.split("\\.");
		if (parts.length < 2)
			return Collections.emptyMap();
		try
		{
			Object parsed = new JSONParser().parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
			return parsed instanceof Map ? (Map<?, ?>) parsed : Collections.emptyMap();
		}
		catch (Exception e)
		{
			return Collections.emptyMap();
		}
	}

	private HttpURLConnection open(String url) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection && config.isTrustAllCertificates())
		{
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType)
				{
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType)
				{
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			} }, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
			((HttpsURLConnection) conn).setHostnameVerifier((host, sslSession) -> true);
		}
		conn.setConnectTimeout(config.getConnectionTimeout());
		conn.setReadTimeout(config.getConnectionTimeout());
		return conn;
	}

	private static String read(InputStream in) throws IOException
	{
		try (InputStream is = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	private static String enc(String s) throws IOException
	{
		return URLEncoder.encode(s, "UTF-8");
	}

	static HttpSession session(HttpServletRequest r)
	{
		try
		{
			return r == null ? null : r.getSession(false);
		}
		catch (IllegalStateException e)
		{
			return null;
		}
	}

	static String attr(HttpSession s, String name)
	{
		try
		{
			Object v = s == null ? null : s.getAttribute(name);
			return v instanceof String && !((String) v).trim().isEmpty() ? (String) v : null;
		}
		catch (IllegalStateException e)
		{
			return null;
		}
	}

	private static String cookie(HttpServletRequest r, String name)
	{
		Cookie[] cookies = r == null ? null : r.getCookies();
		if (cookies != null)
		{
			for (Cookie c : cookies)
			{
				if (c.getName().equals(name) && c.getValue() != null && !c.getValue().isEmpty())
					return c.getValue();
			}
		}
		return null;
	}
}
