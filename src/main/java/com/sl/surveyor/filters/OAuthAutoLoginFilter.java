/*
 * Servlet filter that puts supported UI entry points behind an OAuth authorization-code login with
 * PKCE and keeps OAuth-backed sessions in step with the provider. doFilter works through each
 * request in a fixed order: it bypasses the session endpoint, records launch metadata, works out
 * who is logged in and redirects bare public aliases. It then either starts an authorization
 * redirect, storing state, verifier and deep link in a new session, or, for authenticated
 * sessions, runs a periodic remote status check with backoff, access revalidation and proactive
 * token refresh before continuing the chain. A per-session AtomicBoolean, kept under the same key
 * as both a session attribute and a request attribute, lets only one request restart a retired
 * login while the others get 401 or empty responses. Expiry responses take one of three forms: a
 * command body for /zkau and /zkcomet, a JSON 401 for XHR/JSON callers, or a redirect to
 * logout.jsp or login.jsp.
 */
package com.sl.surveyor.filters;

import com.sl.security.OAuthAccessEvaluator;
import com.sl.security.OAuthConfig;
import com.sl.security.OAuthRequestContext;
import com.sl.security.OAuthSharedSession;
import com.sl.security.OAuthTokenRefresher;
import com.sl.surveyor.security.SurveyorAuthRoutingCookie;
import com.sl.surveyor.servlets.LogoutServlet;
import com.sl.surveyor.servlets.OAuthSessionServlet;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Filter that automatically redirects users to OAuth provider when accessing
 * OAuth-supported deep links or ungated console UI entry points when OAuth is enabled.
 *
 * Users are only passed through to the login form when:
 * - OAuth is disabled in system configuration
 * - Login form is explicitly requested (?forceLogin=true)
 * - The authorization URL cannot be built
 *
 * The authorization redirect URI is {server}/oauth2/callback and the requested scopes are
 * openid profile permissions role groups offline_access.
 */
public class OAuthAutoLoginFilter implements Filter {
	private static final Logger logger = Logger.getLogger(OAuthAutoLoginFilter.class);

	/**
	 * Only the value "true", compared case-insensitively, turns auto-login off for a request; any
	 * other value is ignored.
	 */
	private static final String FORCE_LOGIN_PARAM = "forceLogin";
	private static final String RESPONSE_TYPE = "code";
	// OAuth scopes to request during authorization
	private static final String SCOPE = "openid profile permissions role groups offline_access";
	/**
	 * Session keys for scheduling the remote status check: time of the last check, count of
	 * consecutive transient failures, time of the first failure in the current run, and earliest
	 * time of the next retry; clearTransientStatusFailureState removes the last three together.
	 */
	private static final String SESSION_LAST_STATUS_CHECK_MS = "oauth.lastStatusCheckMs";
	private static final String SESSION_STATUS_CHECK_FAILURE_COUNT = "oauth.statusCheckFailureCount";
	private static final String SESSION_STATUS_CHECK_FIRST_FAILURE_MS = "oauth.statusCheckFirstFailureMs";
	private static final String SESSION_STATUS_CHECK_NEXT_RETRY_MS = "oauth.statusCheckNextRetryMs";
	/**
	 * Written by buildAuthorizeUrl just before the provider redirect and removed together by
	 * clearOAuthAuthorizationAttributes.
	 */
	private static final String SESSION_STATE = "oauth.auth.state";
	private static final String SESSION_CODE_VERIFIER = "oauth.auth.codeVerifier";
	private static final String SESSION_DEEP_LINK = "oauth.auth.deepLink";
	/**
	 * Last protected UI path with its query, kept so an expired session can send the user back
	 * there.
	 */
	private static final String SESSION_UI_CONTINUE_TARGET = "oauth.ui.continueTarget";
	/**
	 * Used both as a session attribute and as a request attribute holding the same AtomicBoolean
	 * instance, so a flag raised by one request is seen by every request that captured it from
	 * that session.
	 */
	private static final String SESSION_ACCESS_RETIRED = "oauth.accessRetired";

	/**
	 * A run of transient status failures is tolerated for 60 s from the first failure; retries
	 * back off from 2 s, doubling up to a 15 s cap.
	 */
	private static final long TRANSIENT_STATUS_GRACE_PERIOD_MS = 60L * 1000L;
	private static final long TRANSIENT_STATUS_RETRY_BASE_MS = 2L * 1000L;
	private static final long TRANSIENT_STATUS_RETRY_MAX_MS = 15L * 1000L;

	/**
	 * Matched with startsWith against the context-relative path; these requests skip the status
	 * check and token refresh entirely.
	 */
	private static final String[] TOKEN_REFRESH_SKIP_PATH_PREFIXES = {
		"/css/",
		"/js/",
		"/images/",
		"/login-style/",
		"/hs-style/",
		"/admin/css/",
		"/zkau/web/",
		"/zkpatch/"
	};

	/**
	 * Compared with equals against the context-relative path, which never includes the query
	 * string.
	 */
	private static final String[] TOKEN_REFRESH_SKIP_EXACT_PATHS = {
		"/favicon.ico",
		"/logout.jsp"
	};

	/**
	 * Does nothing unless debug logging is on. Only protocol and host of the authorization URL are
	 * printed, so its query, which carries state and code_challenge, stays out of the log.
	 */
	private void logOAuthDebugInfo(HttpServletRequest request, String authUrl) {
		if (!logger.isDebugEnabled()) {
			return;
		}

		logger.debug("OAuth debug info");
		logger.debug("Requested OAuth scopes: " + SCOPE);
		logger.debug("OAuth authorization host: " + safeAuthorizationHost(authUrl));
		logger.debug("Request URL: " + request.getRequestURL());
		logger.debug("Query string present: " + (request.getQueryString() != null));
		logger.debug("Remote address: " + request.getRemoteAddr());
		logger.debug("User-Agent: " + request.getHeader("User-Agent"));
	}

	/**
	 * Reads nothing from the filter configuration; every setting comes from OAuthConfig on each
	 * request.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info("OAuthAutoLoginFilter initialized - seamless OAuth SSO enabled for supported deep links, the public /index.zul and /admin/index.zul aliases, public /reports/index.zul entry, and emailed report entry links");
	}

	/**
	 * Every path through this method either writes a response and returns or calls chain.doFilter
	 * once. Authenticated OAuth sessions reach the status, revalidation and refresh layers;
	 * unauthenticated supported entries reach the authorization redirect; everything else
	 * continues unchanged.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// Non-HTTP requests pass through untouched.
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		boolean debugEnabled = logger.isDebugEnabled();

		// Determine the original (server-side) request path and query string
		String forwardedUri = (String) httpRequest.getAttribute("javax.servlet.forward.request_uri");
		String forwardedQuery = (String) httpRequest.getAttribute("javax.servlet.forward.query_string");
		String requestPath = forwardedUri != null ? forwardedUri : httpRequest.getRequestURI();
		String queryString = forwardedQuery != null ? forwardedQuery : httpRequest.getQueryString();
		String contextPath = httpRequest.getContextPath();
		// Assumes requestPath starts with the context path: '/app/index.zul' with context '/app'
		// yields '/index.zul'.
		String relativePath = requestPath.substring(contextPath.length());

		// The session endpoint passes through before any session is read or created.
		if ("/oauth2/session".equals(relativePath)) {
			chain.doFilter(request, response);
			return;
		}

		HttpSession session = getCurrentSession(httpRequest);
		// May create a session when launch metadata is present, so the local variable is replaced
		// with the returned one.
		session = captureVcmLaunchMetadataIfPresent(httpRequest, session, relativePath, queryString);
		if (debugEnabled) {
			String debugSessionId = safeGetSessionId(session);
			Object debugLoginTime = getSessionAttributeIfPresent(session, "oauth.loginTime");
			logger.debug("doFilter invoked for request; sessionId=" + debugSessionId +
				", oauth.loginTime=" + debugLoginTime);
			logger.debug("relativePath='" + relativePath + "', queryStringPresent=" + (queryString != null) +
				", contextPath='" + contextPath + "', requestPath='" + requestPath + "'");
		}

		// Check if user is authenticated by the container
		String currentRequestUser = resolveCurrentSurveyorUserIdentifier(httpRequest);
		// Authenticated means a session exists and the container reports a principal or remote
		// user.
		boolean isAuthenticated = (session != null && currentRequestUser != null);
		boolean isOAuthSession = isOAuthAuthenticatedSession(session);
		// Only OAuth sessions get the shared retirement flag; for others no request attribute is
		// set and isAccessRetired stays false.
		if (isOAuthSession) {
			captureAccessRetirementState(httpRequest, session);
		}
		// Right after the callback a UI entry request may still lack a principal; the justLoggedIn
		// flag marks that window and a container login is tried once before the request is
		// classified.
		if (!isAuthenticated &&
			session != null &&
			isOAuthSession &&
			Boolean.TRUE.equals(getSessionAttributeIfPresent(session, "oauth.justLoggedIn")) &&
			isProtectedUiEntryPath(relativePath)) {
			if (tryReestablishOAuthPrincipal(httpRequest)) {
				currentRequestUser = resolveCurrentSurveyorUserIdentifier(httpRequest);
				isAuthenticated = (currentRequestUser != null);
			}
		}

		// Bare /index.zul or /admin/index.zul from a public host go to
		// index.zul?open=AutomatedAnalytics, which on the next request is a supported deep link
		// and starts OAuth.
		String consoleUiEntryRedirect = resolveConsoleUiEntryRedirect(httpRequest, relativePath, queryString, isAuthenticated);
		if (consoleUiEntryRedirect != null) {
			httpResponse.sendRedirect(consoleUiEntryRedirect);
			return;
		}

		boolean isOAuthDeepLink = isSupportedOAuthDeepLink(relativePath, queryString);
		// Public report entries only count for unauthenticated requests, so an existing session is
		// never replaced through them.
		boolean isPublicReportsIndexOAuthEntry = isPublicReportsIndexOAuthEntryRequest(
			httpRequest,
			relativePath,
			queryString,
			isAuthenticated
		);
		boolean isPublicPublishedReportOAuthEntry = isPublicPublishedReportOAuthEntryRequest(
			httpRequest,
			relativePath,
			isAuthenticated
		);
		boolean shouldStartOAuthLogin = isOAuthDeepLink ||
			isPublicReportsIndexOAuthEntry ||
			isPublicPublishedReportOAuthEntry;
		// Unauthenticated requests that are not an OAuth entry go on to the application unchanged.
		if (!isAuthenticated && !shouldStartOAuthLogin) {
			chain.doFilter(request, response);
			return;
		}
		// Remembers the latest protected UI location so a later expiry can return there.
		if (isAuthenticated && session != null) {
			updateUiContinueTargetIfPresent(session, relativePath, queryString);
		}
		// The sync helpers run on every authenticated request, before any branch below can
		// invalidate the session.
		if (isAuthenticated && session != null) {
			SurveyorAuthRoutingCookie.syncFromAuthenticatedSession(httpRequest, httpResponse, session);
			LogoutServlet.syncStopOnBridgeCookie(httpRequest, httpResponse, session);
			LogoutServlet.syncVcmLogoutBridgeStateCookies(httpRequest, httpResponse, session);
			LogoutServlet.syncUiContinueTargetCookie(httpRequest, httpResponse, session);
			LogoutServlet.syncIdTokenHintCookie(httpRequest, httpResponse, session);
		}
		// If an existing non-OAuth session is present, let the application flow continue.
		if (isAuthenticated && !isOAuthSession && !isOAuthDeepLink) {
			logger.debug("Authenticated non-OAuth session detected; bypassing OAuth filter logic.");
			chain.doFilter(request, response);
			return;
		}

		// Check if this is the first request after OAuth login callback
		if (isAuthenticated && session != null &&
			Boolean.TRUE.equals(getSessionAttributeIfPresent(session, "oauth.justLoggedIn"))) {
			logger.debug("Clearing oauth.justLoggedIn on first authenticated request after OAuth callback");
			removeSessionAttributeIfPresent(session, "oauth.justLoggedIn");
		}

		OAuthConfig oauthConfig = null;
		// Another request sharing this session may already have raised the flag;
		// restartOAuthSession then lets only the first caller restart.
		if (isAccessRetired(httpRequest)) {
			restartOAuthSession(httpRequest, httpResponse, session, relativePath, OAuthConfig.getInstance());
			return;
		}
		// An authenticated OAuth session on a deep link is compared against the auth agent's
		// current view and restarted on any identity or access drift.
		if (isOAuthDeepLink && isAuthenticated && isOAuthSession) {
			oauthConfig = OAuthConfig.getInstance();
			if (oauthConfig.isEnabled() && shouldRestartOAuthDeepLinkSession(httpRequest, session)) {
				restartOAuthSession(httpRequest, httpResponse, session, relativePath, oauthConfig);
				return;
			}
		}

		// CRITICAL: For unauthenticated deep links, initiate OAuth login.
		if (shouldStartOAuthLogin && (!isAuthenticated || !isOAuthSession)) {
			// Set request context for OAuthConfig URL resolution
			OAuthRequestContext.OAUTH_REQUEST_CONTEXT.set(httpRequest);
			// OAuthRequestContext holds the request only for this try; the finally removes it even
			// when a redirect or chain call throws.
			try {
				if (debugEnabled) {
					logger.debug("Processing request path: " + relativePath + "; queryStringPresent=" + (queryString != null));
				}

				// Reached either unauthenticated, or authenticated with a non-OAuth session on a
				// supported deep link; authenticated OAuth sessions never enter this branch.
				oauthConfig = oauthConfig != null ? oauthConfig : OAuthConfig.getInstance();
				if (!oauthConfig.isEnabled()) {
					// Leftover state, verifier and deep link from an earlier redirect are dropped
					// when the login form is shown instead.
					clearOAuthAuthorizationAttributes(session);
					if (debugEnabled) {
						logger.debug("OAuth disabled - showing login form");
					}
					chain.doFilter(request, response);
					return;
				}

				// Check for explicit login form request
				String forceLogin = httpRequest.getParameter(FORCE_LOGIN_PARAM);
				if ("true".equalsIgnoreCase(forceLogin)) {
					clearOAuthAuthorizationAttributes(session);
					if (debugEnabled) {
						logger.debug("forceLogin=true - showing login form");
					}
					chain.doFilter(request, response);
					return;
				}

				// justLoggedIn can still be set here only on an unauthenticated request, because
				// the authenticated case was cleared above; the flag is consumed and the request
				// continues, so the first request after the callback is not sent back to the
				// provider.
				if (session != null) {
					// Check if this is immediately after OAuth login
					// If user authenticated and we have oauth.justLoggedIn flag, skip invalidation
					if (Boolean.TRUE.equals(getSessionAttributeIfPresent(session, "oauth.justLoggedIn"))) {
						if (debugEnabled) {
							logger.debug("Detected oauth.justLoggedIn flag, skipping session invalidation and OAuth redirect (first request after login)");
						}
						removeSessionAttributeIfPresent(session, "oauth.justLoggedIn");
						chain.doFilter(request, response);
						return;
					}

					// Authenticated non-OAuth sessions, or sessions still naming a non-blank
					// non-oauth auth type, go through logout.jsp with forceOAuth=true so the old
					// login ends before OAuth starts.
					if (shouldRestartThroughLogout(session, isAuthenticated, isOAuthSession)) {
						logger.info("Existing non-OAuth session detected before OAuth login (deep link access) - redirecting through logout flow");
						httpResponse.sendRedirect(buildLogoutRestartUrl(httpRequest, relativePath, queryString));
						return;
					}

					// Invalidate the existing session before starting a new login
					logger.info("Invalidating existing session before OAuth login (deep link access)");
					// Any other leftover session is discarded; buildAuthorizeUrl then creates a
					// fresh one to hold the new state.
					invalidateSessionIfPresent(session);
				}

				// Build authorization URL and redirect to OAuth provider
				logger.info("Supported OAuth entry detected - redirecting to OAuth authorization");

				// Build authorization URL
				String authorizeUrl = buildAuthorizeUrl(httpRequest, relativePath, queryString, oauthConfig);

				// A null URL means a missing client ID or a build error; the request then
				// continues without auto-login.
				if (authorizeUrl != null) {
					// Redirect to OAuth authorization endpoint
					// The OAuth provider will login and redirect back to /oauth2/callback
					logger.info("Redirecting to OAuth authorization endpoint");
					logOAuthDebugInfo(httpRequest, authorizeUrl);
					httpResponse.sendRedirect(authorizeUrl);
				} else {
					logger.warn("Could not build OAuth authorization URL, continuing request without auto-login");
					chain.doFilter(request, response);
				}
			} finally {
				// Check for invalid_scope error in response and provide debugging context
				String error = httpRequest.getParameter("error");
				// Runs whether or not a redirect happened; only the presence of an error
				// description is logged, not its text.
				if (error != null && error.contains("invalid_scope")) {
					String errorDesc = httpRequest.getParameter("error_description");
					logger.error("Received invalid_scope error from provider; errorDescriptionPresent=" + (errorDesc != null));
					logger.error("Requested scopes: " + SCOPE);
					logger.error("Request URL: " + httpRequest.getRequestURL() + "; queryStringPresent=" +
						(httpRequest.getQueryString() != null));
				}
				// Always clear context to prevent memory leaks
				OAuthRequestContext.OAUTH_REQUEST_CONTEXT.remove();
			}
			// The login branch has always produced a response or continued the chain by this
			// point.
			return;
		}

		// LAYER 2: Proactive token refresh
		// If user is authenticated and this is not a static resource or blocked page, check if token needs refresh
		if (debugEnabled) {
			logger.debug("Entering token refresh logic; isAuthenticated=" + isAuthenticated + ", session=" + (session != null));
		}

		// From here on the request is authenticated; each OAuth step can invalidate the session or
		// retire access, so the session is re-read after each one.
		if (isAuthenticated && session != null) {
			// Skip token refresh for static resources to improve performance
			if (shouldSkipTokenRefreshForPath(relativePath)) {
				chain.doFilter(request, response);
				return;
			}


			// Get system config for token refresh settings
			oauthConfig = oauthConfig != null ? oauthConfig : OAuthConfig.getInstance();
			if (debugEnabled) {
				logger.debug("Token check enabled in config: " + oauthConfig.isTokenCheckEnabled());
			}

			// LAYER 3: Periodic session status check so logout is detected promptly
			if (oauthConfig.isSessionStatusCheckEnabled()) {
				// An interval of zero or below makes the check run on every eligible request.
				long statusIntervalMillis = oauthConfig.getSessionStatusCheckIntervalMillis();
				if (shouldRunSessionStatusCheck(session, statusIntervalMillis, relativePath)) {
					OAuthTokenRefresher.SessionStatusCheckResult statusResult = checkCurrentOAuthSessionStatus(httpRequest);
					// A logged-out result ends the session with remoteLogout set, which adds
					// skipOpenerLogout=true for OAuth sessions; if access was retired meanwhile,
					// the restart path in refreshSessionAfterOAuthWork handles it instead.
					if (statusResult == OAuthTokenRefresher.SessionStatusCheckResult.LOGGED_OUT && !isAccessRetired(httpRequest)) {
						logger.warn("OAuth session status check indicates user is logged out");
						handleSessionExpired(httpRequest, httpResponse, getCurrentSession(httpRequest), isOAuthSession, contextPath, relativePath, true);
						return;
					}

					// The status check may have invalidated the session or retired access; null
					// means a response was already written.
					session = refreshSessionAfterOAuthWork(httpRequest, httpResponse, isOAuthSession, contextPath, relativePath, "OAuth session status check");
					if (session == null) {
						return;
					}
					// Recording the check time restarts the interval; a failed write means the
					// session died, so the request is treated as expired.
					if (!setSessionAttributeIfPresent(session, SESSION_LAST_STATUS_CHECK_MS, currentTimeMillis())) {
						handleSessionExpired(httpRequest, httpResponse, null, isOAuthSession, contextPath, relativePath);
						return;
					}

					// Transient errors keep the session until the grace period from the first
					// failure runs out; with a first failure at t=0 s, a failure at t=61 s ends
					// the session.
					if (statusResult == OAuthTokenRefresher.SessionStatusCheckResult.TRANSIENT_ERROR) {
						if (!recordTransientStatusFailure(session)) {
							handleSessionExpired(httpRequest, httpResponse, null, isOAuthSession, contextPath, relativePath);
							return;
						}
						if (hasTransientStatusGraceExpired(session)) {
							logger.warn("OAuth session status remained unavailable beyond the transient grace period");
							handleSessionExpired(httpRequest, httpResponse, session, isOAuthSession, contextPath, relativePath);
							return;
						}
						// Keep the current session for now and retry from the scheduled grace-window state.
					} else {
						// On ACTIVE the linked session is preserved through OAuthSessionServlet;
						// every non-transient result then goes through access revalidation for
						// enabled OAuth sessions.
						if (statusResult == OAuthTokenRefresher.SessionStatusCheckResult.ACTIVE) {
							OAuthSessionServlet.preserveLinkedZkSession(httpRequest);
						}
						// revalidateOAuthAccess returns true when it has already answered the
						// request. When it does not run, the failure counters are cleared here
						// directly, since revalidation is what would otherwise clear them.
						if (isOAuthSession && oauthConfig.isEnabled()) {
							if (revalidateOAuthAccess(httpRequest, httpResponse, session, relativePath, oauthConfig)) {
								return;
							}
						} else {
							clearTransientStatusFailureState(session);
						}
					}
				}
			}

			// Token refresh only applies to sessions carrying oauth.loginTime.
			if (oauthConfig.isTokenCheckEnabled()) {
				session = refreshSessionAfterOAuthWork(httpRequest, httpResponse, isOAuthSession, contextPath, relativePath, "OAuth token refresh pre-check");
				if (session == null) {
					return;
				}
				// Only do refresh if we have login time (indicates this is an SSO session)
				Object loginTimeObj = getSessionAttributeIfPresent(session, "oauth.loginTime");
				if (debugEnabled) {
					logger.debug("Session oauth.loginTime value: " + loginTimeObj);
				}
				if (loginTimeObj != null) {
					Long loginTime = parseLoginTimeMillis(loginTimeObj);
					// An unparseable login time skips refresh and lets the request through rather
					// than ending the session.
					if (loginTime == null) {
						logger.warn("Invalid oauth.loginTime session attribute type: " + loginTimeObj.getClass().getName());
						chain.doFilter(request, response);
						return;
					}

					// The lifetime prefers the token's own expires_in, and the threshold is then
					// scaled to that lifetime.
					long tokenLifetime = resolveIssuedTokenLifetimeMillis(
						getSessionAttributeIfPresent(session, "oauth.expires_in"),
						oauthConfig.getTokenLifetimeMillis()
					);
					long refreshThreshold = resolveEffectiveRefreshThresholdMillis(
						tokenLifetime,
						oauthConfig.getTokenRefreshThresholdMillis()
					);
					long now = currentTimeMillis();
					long elapsed = now - loginTime;
					// With login at t=0, a 3 600 000 ms lifetime and a 300 000 ms threshold, the
					// debug math line below compares elapsed against 3 300 000.
					boolean shouldRefresh = OAuthTokenRefresher.shouldRefreshToken(
						loginTime, tokenLifetime, refreshThreshold);

					if (debugEnabled) {
						logger.debug("Token refresh check: sessionId=" + safeGetSessionId(session) +
							", oauth.loginTime=" + loginTime + ", now=" + now + ", elapsed=" + elapsed +
							", tokenLifetime=" + tokenLifetime + ", refreshThreshold=" + refreshThreshold +
							", shouldRefresh=" + shouldRefresh);
						logger.debug("Math: (elapsed > (tokenLifetime - refreshThreshold))? " +
							elapsed + " > (" + tokenLifetime + " - " + refreshThreshold +
							") = " + (tokenLifetime - refreshThreshold) + ".");
						logger.debug("session attributes present: oauth.access_token=" +
							(getSessionAttributeIfPresent(session, "oauth.access_token") != null) +
							", oauth.expires_in=" + (getSessionAttributeIfPresent(session, "oauth.expires_in") != null) +
							", oauth.justLoggedIn=" + getSessionAttributeIfPresent(session, "oauth.justLoggedIn"));
					}

					if (shouldRefresh) {
						// Token needs refresh - attempt to refresh it
						logger.info("Token expires soon - attempting preemptive refresh for user: " +
							currentRequestUser);

						// Attempt token refresh
						boolean refreshed = refreshCurrentOAuthTokens(httpRequest, httpResponse);
						logger.info("Token refresh result: " + refreshed);

						// The refresh can retire access; the login then restarts even if the
						// refresh itself reported success.
						if (isAccessRetired(httpRequest)) {
							restartOAuthSession(httpRequest, httpResponse, getCurrentSession(httpRequest), relativePath, oauthConfig);
							return;
						}
						if (refreshed) {
							// A successful refresh may still have replaced or invalidated the
							// session, and new tokens can carry different access, so access is
							// revalidated.
							session = refreshSessionAfterOAuthWork(httpRequest, httpResponse, isOAuthSession, contextPath, relativePath, "OAuth token refresh");
							if (session == null) {
								return;
							}
							if (isOAuthSession && oauthConfig.isEnabled() &&
								revalidateOAuthAccess(httpRequest, httpResponse, session, relativePath, oauthConfig)) {
								return;
							}
							logger.info("Token refresh successful for user: " + currentRequestUser);
						} else {
							// Refresh failed - session expired
							logger.warn("Token refresh failed - session expired");
							// Re-read because the failed refresh may have invalidated the session.
							session = getCurrentSession(httpRequest);
							handleSessionExpired(httpRequest, httpResponse, session, isOAuthSession, contextPath, relativePath);
							return;
						}
					} else {
						if (debugEnabled) {
							logger.debug("Token refresh not needed yet.");
						}
					}
				} else {
					if (debugEnabled) {
						logger.debug("loginTime is null; not an SSO session or not logged in.");
					}
				}
			} else {
				if (debugEnabled) {
					logger.debug("Token check is disabled in config.");
				}
			}
		} else {
			if (debugEnabled) {
				logger.debug("Not authenticated or session is null; skipping token refresh logic.");
			}
		}

		// Catches a retirement raised during this request's own work, for instance by the token
		// refresh, or by a concurrent request.
		if (isAccessRetired(httpRequest)) {
			restartOAuthSession(httpRequest, httpResponse, getCurrentSession(httpRequest), relativePath,
				oauthConfig != null ? oauthConfig : OAuthConfig.getInstance());
			return;
		}
		// User is authenticated, continue with request
		chain.doFilter(request, response);
	}

	/**
	 * Needs a query string: /index.zul or /das/index.zul with open=AutomatedAnalytics, or
	 * /admin/index.zul with open=Datasources; '/admin/index.zul?open=AutomatedAnalytics' is not a
	 * deep link.
	 */
	private boolean isSupportedOAuthDeepLink(String relativePath, String queryString) {
		if (queryString == null) {
			return false;
		}
		return (("/index.zul".equals(relativePath) || "/das/index.zul".equals(relativePath)) &&
				hasOpenParameter(queryString, "AutomatedAnalytics")) ||
			("/admin/index.zul".equals(relativePath) && hasOpenParameter(queryString, "Datasources"));
	}

	/**
	 * Returns a redirect only for unauthenticated, query-less requests from a public host to
	 * /index.zul or /admin/index.zul; /reports/index.zul passes the alias test but is left to
	 * isPublicReportsIndexOAuthEntryRequest.
	 */
	private String resolveConsoleUiEntryRedirect(HttpServletRequest request,
												 String relativePath,
												 String queryString,
												 boolean isAuthenticated) {
		if (isAuthenticated || !isConsoleUiEntryAliasPath(relativePath) || !isBlank(queryString)) {
			return null;
		}
		if (!isPublicConsoleUiEntryRequest(request)) {
			return null;
		}
		if ("/reports/index.zul".equals(relativePath)) {
			return null;
		}
		return request.getContextPath() + "/index.zul?open=AutomatedAnalytics";
	}

	private boolean isConsoleUiEntryAliasPath(String relativePath) {
		return "/index.zul".equals(relativePath) ||
			"/admin/index.zul".equals(relativePath) ||
			"/reports/index.zul".equals(relativePath);
	}

	/**
	 * Reads the launch source and the bridge, request, window and relay values from the current
	 * path and query through the LogoutServlet resolvers, and stores only the non-blank ones,
	 * never clearing values already in the session. A session is created only when at least one
	 * value is present.
	 */
	private HttpSession captureVcmLaunchMetadataIfPresent(HttpServletRequest request,
														  HttpSession session,
														  String relativePath,
														  String queryString) {
		String deepLink = buildContinueTarget(relativePath, queryString);
		if (deepLink == null) {
			return session;
		}

		String launchSource = LogoutServlet.resolveLaunchSourceFromDeepLink(deepLink);
		String logoutBridgeToken = LogoutServlet.resolveVcmLogoutBridgeTokenFromDeepLink(deepLink);
		String logoutRequestToken = LogoutServlet.resolveVcmLogoutRequestTokenFromDeepLink(deepLink);
		String vcmWindowId = LogoutServlet.resolveVcmWindowIdFromDeepLink(deepLink);
		String vcmLogoutRelayToken = LogoutServlet.resolveVcmLogoutRelayTokenFromDeepLink(deepLink);
		boolean vcmLaunchSource = LogoutServlet.isVcmLaunchSource(launchSource);
		if (!vcmLaunchSource &&
			isBlank(logoutBridgeToken) &&
			isBlank(logoutRequestToken) &&
			isBlank(vcmWindowId) &&
			isBlank(vcmLogoutRelayToken)) {
			return session;
		}

		HttpSession currentSession = session;
		if (currentSession == null && request != null) {
			currentSession = request.getSession(true);
		}
		// getSession(true) is skipped only for a null request, so null comes back only then and
		// only when no session was passed in.
		if (currentSession == null) {
			return null;
		}

		if (vcmLaunchSource) {
			currentSession.setAttribute("oauth.launchSource", launchSource);
			currentSession.setAttribute("oauth.stopOnLogoutBridge", Boolean.TRUE);
			// launchAuthenticated is set only when a launch arrives with a bridge token into an
			// OAuth session that already has a principal.
			if (!isBlank(logoutBridgeToken) &&
				request.getUserPrincipal() != null &&
				isOAuthAuthenticatedSession(currentSession)) {
				currentSession.setAttribute("oauth.shared.launchAuthenticated", Boolean.TRUE);
			}
		}
		if (!isBlank(logoutBridgeToken)) {
			currentSession.setAttribute("oauth.vcmLogoutBridgeToken", logoutBridgeToken);
		}
		if (!isBlank(logoutRequestToken)) {
			currentSession.setAttribute("oauth.vcmLogoutRequestToken", logoutRequestToken);
		}
		if (!isBlank(vcmWindowId)) {
			currentSession.setAttribute("oauth.vcmWindowId", vcmWindowId);
		}
		if (!isBlank(vcmLogoutRelayToken)) {
			currentSession.setAttribute("oauth.vcmLogoutRelayToken", vcmLogoutRelayToken);
		}
		return currentSession;
	}

	/**
	 * Public means the Host header carries no explicit port or names a port other than the one the
	 * container received on: Host 'h' is public, 'h:8080' on server port 8080 is not, 'h:443' on
	 * server port 8080 is. A missing or blank Host is never public.
	 */
	private boolean isPublicConsoleUiEntryRequest(HttpServletRequest request) {
		if (request == null) {
			return false;
		}
		String hostHeader = request.getHeader("Host");
		if (isBlank(hostHeader)) {
			return false;
		}
		Integer originalHostPort = resolveExplicitHostPort(hostHeader);
		return originalHostPort == null || originalHostPort.intValue() != request.getServerPort();
	}

	/**
	 * Only unauthenticated /index_report.jsp requests from a public host whose path parameter lies
	 * under the context's /reports/ tree qualify.
	 */
	private boolean isPublicPublishedReportOAuthEntryRequest(HttpServletRequest request,
															 String relativePath,
															 boolean isAuthenticated) {
		if (isAuthenticated || request == null || !"/index_report.jsp".equals(relativePath)) {
			return false;
		}
		if (!isPublicConsoleUiEntryRequest(request)) {
			return false;
		}
		return isSafePublishedReportPath(request.getContextPath(), request.getParameter("path"));
	}

	private boolean isPublicReportsIndexOAuthEntryRequest(HttpServletRequest request,
														 String relativePath,
														 String queryString,
														 boolean isAuthenticated) {
		return !isAuthenticated &&
			"/reports/index.zul".equals(relativePath) &&
			isBlank(queryString) &&
			isPublicConsoleUiEntryRequest(request);
	}

	/**
	 * Any .zul page or /index_report.jsp counts; this governs continue targets, the post-callback
	 * principal retry and remembered UI locations.
	 */
	private boolean isProtectedUiEntryPath(String relativePath) {
		if (relativePath == null) {
			return false;
		}
		return relativePath.endsWith(".zul") || "/index_report.jsp".equals(relativePath);
	}

	/**
	 * Re-runs container authentication with fixed 'oauth' credentials, leaving success to the
	 * container's login configuration, which can reach the request through OAuthRequestContext;
	 * success also needs a principal afterwards.
	 */
	private boolean tryReestablishOAuthPrincipal(HttpServletRequest request) {
		if (request == null) {
			return false;
		}
		OAuthRequestContext.OAUTH_REQUEST_CONTEXT.set(request);
		try {
			request.login("oauth", "oauth");
			return resolveCurrentSurveyorUserIdentifier(request) != null;
		} catch (ServletException e) {
			logger.warn("Unable to re-establish authenticated principal after OAuth callback", e);
			return false;
		} finally {
			OAuthRequestContext.OAUTH_REQUEST_CONTEXT.remove();
		}
	}

	/**
	 * The path parameter must start with contextPath + '/reports/'; with context '/app',
	 * '/app/reports/a' passes and '/reports/a' fails.
	 */
	private boolean isSafePublishedReportPath(String contextPath, String path) {
		if (isBlank(path)) {
			return false;
		}
		String reportPrefix = (contextPath == null ? "" : contextPath) + "/reports/";
		return path.startsWith(reportPrefix) && !path.startsWith("//");
	}

	/**
	 * Returns the port only when written explicitly: 'h:8443' gives 8443, 'h' gives null,
	 * '[::1]:8080' gives 8080, '[::1]' gives null, and a bare '::1' has more than one colon and
	 * gives null.
	 */
	private Integer resolveExplicitHostPort(String hostHeader) {
		if (isBlank(hostHeader)) {
			return null;
		}
		String trimmed = hostHeader.trim();
		if (trimmed.startsWith("[")) {
			int closingBracket = trimmed.indexOf(']');
			if (closingBracket < 0 || closingBracket == trimmed.length() - 1 || trimmed.charAt(closingBracket + 1) != ':') {
				return null;
			}
			return parsePort(trimmed.substring(closingBracket + 2));
		}
		int portSeparator = trimmed.lastIndexOf(':');
		if (portSeparator < 0 || trimmed.indexOf(':') != portSeparator) {
			return null;
		}
		return parsePort(trimmed.substring(portSeparator + 1));
	}

	/**
	 * Blank or non-numeric input gives null rather than throwing.
	 */
	private Integer parsePort(String value) {
		if (isBlank(value)) {
			return null;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Matches open=<value> as the whole query, as the first parameter, after '&', or after a '?'
	 * inside the query; 'x=1&open=Datasources' matches the third form.
	 */
	private boolean hasOpenParameter(String queryString, String openValue) {
		String openParam = "open=" + openValue;
		return queryString.equals(openParam) ||
			queryString.startsWith(openParam + "&") ||
			queryString.contains("&" + openParam) ||
			queryString.contains("?" + openParam);
	}

	/**
	 * Clears the shared-session data, then every 'oauth.'-prefixed attribute and the auth type,
	 * after which isOAuthAuthenticatedSession finds neither marker. Names are copied to a list
	 * first so the enumeration is not altered while it is walked.
	 */
	public static void clearOAuthSessionAttributes(HttpSession session) {
		if (session == null) {
			return;
		}
		OAuthSharedSession.clear(session);
		Enumeration<String> names = getSessionAttributeNamesIfPresent(session);
		List<String> toRemove = new ArrayList<>();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (name.startsWith("oauth.")) {
				toRemove.add(name);
			}
		}
		for (String name : toRemove) {
			removeSessionAttributeIfPresent(session, name);
		}
		clearOAuthAuthorizationAttributes(session);
		removeSessionAttributeIfPresent(session, "surveyor.auth.type");
	}

	/**
	 * Used when OAuth is disabled or the login form is forced, so values from an earlier redirect
	 * do not linger.
	 */
	public static void clearOAuthAuthorizationAttributes(HttpSession session) {
		if (session == null) {
			return;
		}
		removeSessionAttributeIfPresent(session, SESSION_STATE);
		removeSessionAttributeIfPresent(session, SESSION_CODE_VERIFIER);
		removeSessionAttributeIfPresent(session, SESSION_DEEP_LINK);
	}

	/**
	 * Build OAuth authorization URL with PKCE parameters.
	 */
	private String buildAuthorizeUrl(HttpServletRequest request, String relativePath, String queryString, OAuthConfig config) {
		try {
			// The authorize endpoint is looked up per server name of this request.
			String authorizeUrl = config.getAuthorizeUrl(request.getServerName());
			String clientId = config.getClientId();

			if (clientId == null || clientId.trim().isEmpty()) {
				logger.error("OAuth client ID is not configured");
				return null;
			}

			// Construct redirect URI (callback URL)
			String redirectUri = request.getScheme() + "://" + request.getServerName() +
				(request.getServerPort() != 80 && request.getServerPort() != 443 ? ":" + request.getServerPort() : "") +
				request.getContextPath() + "/oauth2/callback";

			// Generate separate PKCE code verifier
			String codeVerifier = generateCodeVerifier();
			// Only the SHA-256 challenge goes to the provider; the verifier itself stays in the
			// session.
			String codeChallenge = generateCodeChallenge(codeVerifier);

			// Deep link to return to after login
			String deepLink = relativePath + (queryString != null ? "?" + queryString : "");

			// Generate separate random state for CSRF protection
			String state = generateCodeVerifier(); // Same random generator as the code verifier

			// Store the login state before redirecting to the provider.
			HttpSession oauthSession = request.getSession(true);
			// These values outlast the provider round trip in the session; under PKCE the verifier
			// is presented when the code is exchanged.
			oauthSession.setAttribute(SESSION_STATE, state);
			oauthSession.setAttribute(SESSION_CODE_VERIFIER, codeVerifier);
			oauthSession.setAttribute(SESSION_DEEP_LINK, deepLink);

			// Build authorization URL with PKCE
			StringBuilder url = new StringBuilder(authorizeUrl);
			url.append("?client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
			url.append("&redirect_uri=").append(URLEncoder.encode(redirectUri, "UTF-8"));
			url.append("&response_type=").append(RESPONSE_TYPE);  // "code"
			url.append("&scope=").append(URLEncoder.encode(SCOPE, "UTF-8"));
			url.append("&state=").append(URLEncoder.encode(state, "UTF-8"));  // CSRF protection
			url.append("&code_challenge=").append(codeChallenge);  // Separate PKCE value
			url.append("&code_challenge_method=S256");

			return url.toString();

		} catch (Exception e) {
			// Any failure, such as an unencodable value or missing digest, yields null, which
			// callers treat as unable to start OAuth.
			logger.error("Failed to build authorization URL: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Generate PKCE code verifier.
	 * 32 random bytes encoded to URL-safe base64 without padding (43 characters).
	 * Format: [A-Za-z0-9_-]
	 */
	private String generateCodeVerifier() {
		// A new SecureRandom is made per call; the same routine also supplies the state value.
		SecureRandom secureRandom = new SecureRandom();
		byte[] randomBytes = new byte[32];
		secureRandom.nextBytes(randomBytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
	}

	/**
	 * Generate PKCE code challenge from code verifier.
	 * SHA-256 hash encoded to URL-safe base64 without padding.
	 */
	private String generateCodeChallenge(String codeVerifier) throws Exception {
		// US_ASCII is enough because the verifier holds only base64url characters.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
	}

	/**
	 * Falls back to 'unavailable' for a malformed URL so debug logging never throws.
	 */
	private String safeAuthorizationHost(String authUrl) {
		try {
			URL parsed = new URL(authUrl);
			return parsed.getProtocol() + "://" + parsed.getHost();
		} catch (Exception e) {
			return "unavailable";
		}
	}

	/**
	 * No resources are held, so nothing is released.
	 */
	@Override
	public void destroy() {
	}

	/**
	 * Inside a backoff window the check is skipped even for .zul and /zkau paths, unless the grace
	 * period has run out so the expiry can be acted on. Otherwise /zkau, /zkcomet and .zul
	 * requests always check; others check when no time is stored or the interval has passed:
	 * interval 30 000, last check 100 000, now 125 000 means skip.
	 */
	private boolean shouldRunSessionStatusCheck(HttpSession session, long intervalMillis, String relativePath) {
		if (session != null) {
			Object nextRetryObj = getSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_NEXT_RETRY_MS);
			if (nextRetryObj instanceof Number &&
				currentTimeMillis() < ((Number) nextRetryObj).longValue() &&
				!hasTransientStatusGraceExpired(session)) {
				return false;
			}
		}

		if (shouldAlwaysRunSessionStatusCheck(relativePath)) {
			return true;
		}
		if (session == null || intervalMillis <= 0L) {
			return true;
		}
		Object lastCheckObj = getSessionAttributeIfPresent(session, SESSION_LAST_STATUS_CHECK_MS);
		if (!(lastCheckObj instanceof Number)) {
			return true;
		}
		long lastCheckMs = ((Number) lastCheckObj).longValue();
		return (currentTimeMillis() - lastCheckMs) >= intervalMillis;
	}

	private boolean shouldAlwaysRunSessionStatusCheck(String relativePath) {
		if (relativePath == null) {
			return false;
		}
		return isZkAuRequest(relativePath) || relativePath.endsWith(".zul");
	}

	/**
	 * A missing or non-numeric count reads as zero.
	 */
	private int getSessionStatusFailureCount(HttpSession session) {
		if (session == null) {
			return 0;
		}
		Object failureCountObj = getSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FAILURE_COUNT);
		if (failureCountObj instanceof Number) {
			return ((Number) failureCountObj).intValue();
		}
		return 0;
	}

	/**
	 * These hooks are protected so a subclass can replace them; each call builds a fresh
	 * OAuthTokenRefresher.
	 */
	protected OAuthTokenRefresher.SessionStatusCheckResult checkCurrentOAuthSessionStatus(HttpServletRequest request) {
		return new OAuthTokenRefresher().checkSessionStatus(request);
	}

	protected OAuthTokenRefresher.CurrentAuthAgentState resolveCurrentOAuthAccessState(HttpServletRequest request) {
		return new OAuthTokenRefresher().resolveCurrentOAuthAccessState(request);
	}

	protected boolean refreshCurrentOAuthTokens(HttpServletRequest request, HttpServletResponse response) {
		return new OAuthTokenRefresher().refreshTokens(request, response);
	}

	/**
	 * Returns true once a response has been written and the caller must stop. Without
	 * authoritative access the result counts as a transient failure, tolerated until the grace
	 * period ends; identity or access drift restarts the login; a clean match clears the failure
	 * counters.
	 */
	private boolean revalidateOAuthAccess(HttpServletRequest request,
									  HttpServletResponse response,
									  HttpSession session,
									  String relativePath,
									  OAuthConfig config) throws IOException, ServletException {
		OAuthTokenRefresher.CurrentAuthAgentState state = resolveCurrentOAuthAccessState(request);
		// The lookup may have invalidated the session or retired access, so the session is re-read
		// before anything is written to it.
		session = refreshSessionAfterOAuthWork(request, response, true, request.getContextPath(), relativePath, "OAuth access check");
		if (session == null) {
			return true;
		}
		if (!state.hasAuthoritativeAccess()) {
			if (recordTransientStatusFailure(session) && !hasTransientStatusGraceExpired(session)) {
				return false;
			}
			restartOAuthSession(request, response, session, relativePath, config);
			return true;
		}
		if (shouldRestartOAuthSession(request, session, state)) {
			restartOAuthSession(request, response, session, relativePath, config);
			return true;
		}
		clearTransientStatusFailureState(session);
		return false;
	}

	/**
	 * Every time reading in this class goes through here, so overriding it moves all schedule and
	 * refresh arithmetic together.
	 */
	protected long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns false if any of the three writes failed. Backoff per failure count: 1 gives 2 000
	 * ms, 2 gives 4 000, 3 gives 8 000, 4 and later give 15 000 since 16 000 is capped. The
	 * first-failure time stays at the earliest failure of the run.
	 */
	private boolean recordTransientStatusFailure(HttpSession session) {
		long now = currentTimeMillis();
		Object firstFailureObj = getSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FIRST_FAILURE_MS);
		long firstFailureMs = (firstFailureObj instanceof Number) ? ((Number) firstFailureObj).longValue() : now;
		int failureCount = getSessionStatusFailureCount(session) + 1;
		long retryDelayMs = TRANSIENT_STATUS_RETRY_BASE_MS;
		for (int retryIndex = 1; retryIndex < failureCount && retryDelayMs < TRANSIENT_STATUS_RETRY_MAX_MS; retryIndex++) {
			retryDelayMs = Math.min(TRANSIENT_STATUS_RETRY_MAX_MS, retryDelayMs * 2L);
		}
		boolean recorded = setSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FAILURE_COUNT, failureCount);
		// Each write sits before '&&' so it still runs when an earlier write failed.
		recorded = setSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FIRST_FAILURE_MS, firstFailureMs) && recorded;
		recorded = setSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_NEXT_RETRY_MS, now + retryDelayMs) && recorded;
		if (recorded) {
			logger.warn("OAuth session status check temporarily unavailable; failureCount=" + failureCount +
				", elapsedMs=" + Math.max(0L, now - firstFailureMs) +
				", nextRetryMs=" + retryDelayMs);
		}
		return recorded;
	}

	/**
	 * False when no failure is recorded; first failure at 10 000 and now 70 000 is exactly 60 000
	 * elapsed, which already counts as expired.
	 */
	private boolean hasTransientStatusGraceExpired(HttpSession session) {
		Object firstFailureObj = getSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FIRST_FAILURE_MS);
		return firstFailureObj instanceof Number &&
			(currentTimeMillis() - ((Number) firstFailureObj).longValue()) >= TRANSIENT_STATUS_GRACE_PERIOD_MS;
	}

	private void clearTransientStatusFailureState(HttpSession session) {
		removeSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FAILURE_COUNT);
		removeSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FIRST_FAILURE_MS);
		removeSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_NEXT_RETRY_MS);
	}

	/**
	 * expires_in is in seconds, as a Number or numeric String. Zero, negative, unparseable values
	 * or values above Long.MAX_VALUE / 1000 fall back to config, the last so the multiplication by
	 * 1000 cannot overflow; '3600' gives 3 600 000 ms.
	 */
	private long resolveIssuedTokenLifetimeMillis(Object expiresInObj, long configuredFallbackMillis) {
		Long expiresInSeconds = null;
		if (expiresInObj instanceof Number) {
			expiresInSeconds = ((Number) expiresInObj).longValue();
		} else if (expiresInObj instanceof String) {
			try {
				expiresInSeconds = Long.valueOf(((String) expiresInObj).trim());
			} catch (NumberFormatException e) {
				logger.warn("Invalid oauth.expires_in session attribute: " + expiresInObj);
			}
		}
		if (expiresInSeconds == null ||
			expiresInSeconds.longValue() <= 0L ||
			expiresInSeconds.longValue() > (Long.MAX_VALUE / 1000L)) {
			return configuredFallbackMillis;
		}
		return expiresInSeconds.longValue() * 1000L;
	}

	/**
	 * Picks the smallest of the configured threshold, the lifetime and a fifth of the lifetime
	 * floored at 1 000 ms: lifetime 3 600 000 with configured 300 000 gives 300 000, lifetime 60
	 * 000 gives 12 000, lifetime 2 000 gives 1 000. Either input at or below zero gives 0.
	 */
	private long resolveEffectiveRefreshThresholdMillis(long tokenLifetimeMillis, long configuredThresholdMillis) {
		if (tokenLifetimeMillis <= 0L || configuredThresholdMillis <= 0L) {
			return 0L;
		}
		long proportionalThreshold = Math.max(1000L, tokenLifetimeMillis / 5L);
		return Math.min(configuredThresholdMillis, Math.min(tokenLifetimeMillis, proportionalThreshold));
	}

	/**
	 * OAuth sessions never take this logout restart; an authenticated non-OAuth session always
	 * does, an unauthenticated one only when it still names a non-blank auth type.
	 */
	private boolean shouldRestartThroughLogout(HttpSession session, boolean isAuthenticated, boolean isOAuthSession) {
		if (session == null || isOAuthSession) {
			return false;
		}
		if (isAuthenticated) {
			return true;
		}
		Object authType = getSessionAttributeIfPresent(session, "surveyor.auth.type");
		return (authType instanceof String) && ((String) authType).trim().length() > 0;
	}

	protected Set<String> resolveCurrentAuthAgentUserIdentifiers(HttpServletRequest request) {
		return new OAuthTokenRefresher().resolveCurrentAuthAgentUserIdentifiers(request);
	}

	protected OAuthTokenRefresher.CurrentAuthAgentState resolveCurrentAuthAgentState(HttpServletRequest request) {
		return new OAuthTokenRefresher().resolveCurrentAuthAgentState(request);
	}

	protected OAuthTokenRefresher.CurrentAuthAgentState resolveCurrentAuthAgentStateViaLogoutBridgeToken(HttpServletRequest request) {
		return new OAuthTokenRefresher().resolveCurrentAuthAgentStateViaLogoutBridgeToken(request);
	}

	protected boolean hasCurrentAuthAgentCookies(HttpServletRequest request) {
		return new OAuthTokenRefresher().hasOAuthAgentCookies(request);
	}

	/**
	 * Uses the cookie-based lookup when auth agent cookies are present, otherwise the lookup
	 * through the logout bridge token; both results go through the same mismatch rules.
	 */
	private boolean shouldRestartOAuthDeepLinkSession(HttpServletRequest request, HttpSession session) {
		boolean hasAuthAgentCookies = hasCurrentAuthAgentCookies(request);
		OAuthTokenRefresher.CurrentAuthAgentState authAgentState = hasAuthAgentCookies
				? resolveCurrentAuthAgentState(request)
				: resolveCurrentAuthAgentStateViaLogoutBridgeToken(request);

		return shouldRestartOAuthSession(request, session, authAgentState);
	}

	/**
	 * Restart is needed when the container user is missing from the agent's identifiers, the
	 * stable identity keys differ, the agent has authoritative access but the session never stored
	 * access, or both sides know access and it differs. A test with a missing side is skipped, and
	 * a session with no user, fingerprint or identity key is never restarted.
	 */
	private boolean shouldRestartOAuthSession(HttpServletRequest request,
										   HttpSession session,
										   OAuthTokenRefresher.CurrentAuthAgentState authAgentState) {
		String currentSessionAccessFingerprint = resolveCurrentSurveyorAccessFingerprint(session);
		String currentSessionStableIdentityKey = resolveCurrentSurveyorStableIdentityKey(session);
		String currentSurveyorUser = resolveCurrentSurveyorUserIdentifier(request);
		if (currentSurveyorUser == null && currentSessionAccessFingerprint == null && currentSessionStableIdentityKey == null) {
			return false;
		}

		Set<String> authAgentIdentifiers = authAgentState.getIdentifiers();
		String authAgentAccessFingerprint = OAuthAccessEvaluator.normalizeAccessFingerprint(authAgentState.getEffectiveAccessFingerprint());
		String authAgentStableIdentityKey = trimToNull(authAgentState.getStableIdentityKey());

		boolean identityMismatch = currentSurveyorUser != null &&
				authAgentIdentifiers != null &&
				!authAgentIdentifiers.isEmpty() &&
				!authAgentIdentifiers.contains(currentSurveyorUser);
		boolean stableIdentityMismatch = currentSessionStableIdentityKey != null &&
				authAgentStableIdentityKey != null &&
				!currentSessionStableIdentityKey.equals(authAgentStableIdentityKey);
		// A true oauth.accessSnapshotSet counts as known access even with no fingerprint stored;
		// the mismatch test then restarts when the agent reports any fingerprint.
		boolean sessionAccessKnown = currentSessionAccessFingerprint != null ||
				Boolean.TRUE.equals(getSessionAttributeIfPresent(session, "oauth.accessSnapshotSet"));
		boolean missingSessionAccessFingerprint = currentSurveyorUser != null &&
				!sessionAccessKnown &&
				authAgentState.hasAuthoritativeAccess();
		boolean accessMismatch = sessionAccessKnown &&
				authAgentState.hasAuthoritativeAccess() &&
				(currentSessionAccessFingerprint == null ? authAgentAccessFingerprint != null
					: !currentSessionAccessFingerprint.equals(authAgentAccessFingerprint));

		if (!identityMismatch && !stableIdentityMismatch && !missingSessionAccessFingerprint && !accessMismatch) {
			return false;
		}

		if (identityMismatch) {
			logger.info("OAuth deep-link session identity mismatch detected; Surveyor user=" +
				currentSurveyorUser + ", auth-agent identifiers=" + new TreeSet<String>(authAgentIdentifiers));
		}
		if (stableIdentityMismatch) {
			logger.info("OAuth deep-link session stable identity mismatch detected; Surveyor stableIdentityKey=" +
					currentSessionStableIdentityKey + ", auth-agent stableIdentityKey=" + authAgentStableIdentityKey);
		}
		if (missingSessionAccessFingerprint) {
			logger.debug("OAuth deep-link session is missing stored access fingerprint; refreshing session against auth-agent accessFingerprint=" +
				authAgentAccessFingerprint);
		}
		if (accessMismatch) {
			logger.debug("OAuth deep-link session access mismatch detected; Surveyor accessFingerprint=" +
				currentSessionAccessFingerprint + ", auth-agent accessFingerprint=" + authAgentAccessFingerprint);
		}
		return true;
	}

	/**
	 * The principal name wins over the remote user; both are trimmed and lowercased, so ' User1 '
	 * becomes 'user1', and blank names give null.
	 */
	private String resolveCurrentSurveyorUserIdentifier(HttpServletRequest request) {
		if (request == null) {
			return null;
		}

		Principal userPrincipal = request.getUserPrincipal();
		if (userPrincipal != null) {
			String principalName = normalizeIdentifier(userPrincipal.getName());
			if (principalName != null) {
				return principalName;
			}
		}

		return normalizeIdentifier(request.getRemoteUser());
	}

	private String normalizeIdentifier(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed.toLowerCase();
	}

	/**
	 * Both sides pass through OAuthAccessEvaluator.normalizeAccessFingerprint before being
	 * compared; a non-String attribute gives null.
	 */
	private String resolveCurrentSurveyorAccessFingerprint(HttpSession session) {
		if (session == null) {
			return null;
		}

		Object accessFingerprint = getSessionAttributeIfPresent(session, "oauth.effectiveAccessFingerprint");
		if (!(accessFingerprint instanceof String)) {
			return null;
		}

		return OAuthAccessEvaluator.normalizeAccessFingerprint((String) accessFingerprint);
	}

	/**
	 * Derived from the stored id_token rather than kept directly; a non-String token gives null.
	 */
	private String resolveCurrentSurveyorStableIdentityKey(HttpSession session) {
		if (session == null) {
			return null;
		}

		Object idToken = getSessionAttributeIfPresent(session, "oauth.id_token");
		if (!(idToken instanceof String)) {
			return null;
		}

		return deriveStableIdentityKeyFromIdToken((String) idToken);
	}

	/**
	 * Prefers the sid claim, giving 'sid:<hex>'; otherwise sub, auth_time and iss are joined with
	 * '|' into 'identity:<hex>', so sub 'u1', no auth_time and iss 'i' hash 'u1||i'. An unreadable
	 * payload or one with neither claim hashes the whole token as 'identity-token:<hex>'.
	 */
	private String deriveStableIdentityKeyFromIdToken(String idToken) {
		String normalizedToken = trimToNull(idToken);
		if (normalizedToken == null) {
			return null;
		}

		try {
			JSONObject claims = decodeIdTokenClaims(normalizedToken);
			String sid = trimToNull(asString(claims.get("sid")));
			if (sid != null) {
				return hashStableIdentityValue("sid", sid);
			}

			String sub = trimToNull(asString(claims.get("sub")));
			if (sub != null) {
				String authTime = trimToEmpty(asString(claims.get("auth_time")));
				String issuer = trimToEmpty(asString(claims.get("iss")));
				return hashStableIdentityValue("identity", sub + "|" + authTime + "|" + issuer);
			}
		} catch (Exception e) {
			logger.debug("Unable to derive stable identity key from oauth.id_token", e);
		}

		return hashStableIdentityValue("identity-token", normalizedToken);
	}

	/**
	 * Only the second dot-separated segment is read; it is base64url-decoded and must parse to a
	 * JSON object, otherwise an exception goes to the caller.
	 */
	private JSONObject decodeIdTokenClaims(String idToken) throws Exception {
		String[] parts = idToken.split("\\.");
		if (parts.length < 2) {
			throw new IllegalArgumentException("JWT did not contain a payload segment");
		}

		byte[] decodedPayload = Base64.getUrlDecoder().decode(parts[1]);
		Object parsed = new JSONParser().parse(new String(decodedPayload, StandardCharsets.UTF_8));
		if (!(parsed instanceof JSONObject)) {
			throw new IllegalArgumentException("JWT payload was not a JSON object");
		}
		return (JSONObject) parsed;
	}

	/**
	 * The result is the prefix, ':' and 64 uppercase hex digits; each byte is zero-padded, so 0x0A
	 * becomes '0A'. Blank input gives null.
	 */
	private String hashStableIdentityValue(String prefix, String value) {
		String normalizedValue = trimToNull(value);
		if (normalizedValue == null) {
			return null;
		}

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(normalizedValue.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder(prefix.length() + 1 + (hash.length * 2));
			builder.append(prefix).append(':');
			for (byte hashByte : hash) {
				int unsignedHashByte = hashByte & 0xFF;
				if (unsignedHashByte < 16) {
					builder.append('0');
				}
				builder.append(Integer.toHexString(unsignedHashByte).toUpperCase());
			}
			return builder.toString();
		} catch (Exception e) {
			logger.debug("Unable to hash stable identity value", e);
			return null;
		}
	}

	/**
	 * Numbers and booleans are turned into text, so a numeric auth_time still joins the identity;
	 * nested objects and arrays give null.
	 */
	private String asString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		return null;
	}

	private String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	private String trimToEmpty(String value) {
		String trimmed = trimToNull(value);
		return trimmed == null ? "" : trimmed;
	}

	/**
	 * Context '/app', path '/admin/index.zul' and query 'open=Datasources' give
	 * '/app/logout.jsp?forceOAuth=true&continue=%2Fadmin%2Findex.zul%3Fopen%3DDatasources'.
	 */
	private String buildLogoutRestartUrl(HttpServletRequest request, String relativePath, String queryString)
			throws IOException {
		String continueTarget = relativePath + (queryString != null ? ("?" + queryString) : "");
		return request.getContextPath() + "/logout.jsp?" +
			"forceOAuth" + "=true" +
			"&continue=" + URLEncoder.encode(continueTarget, "UTF-8");
	}

	/**
	 * Installs one AtomicBoolean per session under the session lock, so concurrent requests share
	 * one instance, and copies it onto the request so it stays readable after invalidation. If the
	 * session is already invalid, the request gets a flag that is already true.
	 */
	private void captureAccessRetirementState(HttpServletRequest request, HttpSession session) {
		AtomicBoolean retired;
		try {
			synchronized (session) {
				Object existing = session.getAttribute(SESSION_ACCESS_RETIRED);
				retired = existing instanceof AtomicBoolean ? (AtomicBoolean) existing : new AtomicBoolean(false);
				session.setAttribute(SESSION_ACCESS_RETIRED, retired);
			}
		} catch (IllegalStateException e) {
			retired = new AtomicBoolean(true);
		}
		request.setAttribute(SESSION_ACCESS_RETIRED, retired);
	}

	/**
	 * True only when the request carries a captured flag that has been raised.
	 */
	private boolean isAccessRetired(HttpServletRequest request) {
		Object retired = request.getAttribute(SESSION_ACCESS_RETIRED);
		return retired instanceof AtomicBoolean && ((AtomicBoolean) retired).get();
	}

	/**
	 * compareAndSet lets only the first request holding a given flag restart; later ones are
	 * logged out and get 401, or an empty command list for /zkau and /zkcomet. The first caller
	 * picks a continue target, re-adds launch metadata, logs out, clears the routing cookie,
	 * invalidates the session and starts a new authorization.
	 */
	private void restartOAuthSession(HttpServletRequest request,
									 HttpServletResponse response,
									 HttpSession session,
									 String relativePath,
									 OAuthConfig config) throws IOException, ServletException {
		Object retired = request.getAttribute(SESSION_ACCESS_RETIRED);
		if (retired instanceof AtomicBoolean && !((AtomicBoolean) retired).compareAndSet(false, true)) {
			request.logout();
			if (isZkAuRequest(relativePath)) {
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentType("text/plain;charset=UTF-8");
				response.getWriter().write("{\"rs\":[]}");
			} else {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
			return;
		}
		String continueTarget = resolveSessionExpiredContinueTarget(request, session, relativePath);
		// '/index.zul?open=X#top' gives the path '/index.zul'; a target that fails the checks, or
		// whose path is not a protected page, becomes '/index.zul'.
		String continuePath = continueTarget == null ? null : continueTarget.split("[?#]", 2)[0];
		if (!isSafeContinueTarget(continueTarget) || !isProtectedUiEntryPath(continuePath)) {
			continueTarget = "/index.zul";
		}
		continueTarget = preserveVcmLaunchMetadata(continueTarget, session);
		// Invalidation runs in finally so it happens even if logout throws, and it precedes
		// buildAuthorizeUrl, whose getSession(true) then creates the new session that holds the
		// fresh state.
		try {
			request.logout();
		} finally {
			SurveyorAuthRoutingCookie.clear(request, response);
			invalidateSessionIfPresent(session);
		}

		// Split at the first '?' because buildAuthorizeUrl joins path and query back into the
		// stored deep link.
		int queryIndex = continueTarget.indexOf('?');
		String authorizeUrl = config.isEnabled()
				? buildAuthorizeUrl(request,
				queryIndex < 0 ? continueTarget : continueTarget.substring(0, queryIndex),
				queryIndex < 0 ? null : continueTarget.substring(queryIndex + 1),
				config)
				: null;
		// Disabled OAuth or an unbuildable URL ends with a bare 401.
		if (authorizeUrl == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		logger.info("OAuth access changed or could not be confirmed; restarting local authorization");
		// The reply matches the caller: a command body for /zkau and /zkcomet, a 401 JSON body
		// with X-Surveyor-Session-Expired for XHR or JSON callers, and a plain redirect otherwise.
		if (isZkAuRequest(relativePath)) {
			writeZkRedirectResponse(response, authorizeUrl);
		} else if (isAsyncUiRequest(request, relativePath)) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("X-Surveyor-Session-Expired", "1");
			response.getWriter().write("{\"error\":\"sessionExpired\",\"redirect\":\"" +
					escapeJson(authorizeUrl) + "\"}");
		} else {
			response.sendRedirect(authorizeUrl);
		}
	}

	/**
	 * Appends each launch value the session holds but the LogoutServlet resolvers find blank in
	 * the target, keeping any fragment last: '/index.zul?open=A#x' with session vcmWindowId 'w1'
	 * becomes '/index.zul?open=A&vcmWindowId=w1#x'.
	 */
	private String preserveVcmLaunchMetadata(String continueTarget, HttpSession session) throws IOException {
		int fragmentIndex = continueTarget.indexOf('#');
		String fragment = fragmentIndex < 0 ? "" : continueTarget.substring(fragmentIndex);
		if (fragmentIndex >= 0) {
			continueTarget = continueTarget.substring(0, fragmentIndex);
		}
		String[][] metadata = {
			{"launchSource", "oauth.launchSource", LogoutServlet.resolveLaunchSourceFromDeepLink(continueTarget)},
			{"vcmLogoutBridgeToken", "oauth.vcmLogoutBridgeToken", LogoutServlet.resolveVcmLogoutBridgeTokenFromDeepLink(continueTarget)},
			{"vcmLogoutRequestToken", "oauth.vcmLogoutRequestToken", LogoutServlet.resolveVcmLogoutRequestTokenFromDeepLink(continueTarget)},
			{"vcmWindowId", "oauth.vcmWindowId", LogoutServlet.resolveVcmWindowIdFromDeepLink(continueTarget)},
			{"vcmLogoutRelayToken", "oauth.vcmLogoutRelayToken", LogoutServlet.resolveVcmLogoutRelayTokenFromDeepLink(continueTarget)}
		};
		for (String[] item : metadata) {
			Object value = getSessionAttributeIfPresent(session, item[1]);
			if (isBlank(item[2]) && value instanceof String && !isBlank((String) value)) {
				continueTarget = continueTarget +
					(continueTarget.indexOf('?') < 0 ? "?" : "&") +
					item[0] + "=" + URLEncoder.encode((String) value, "UTF-8");
			}
		}
		return continueTarget + fragment;
	}

	/**
	 * Overload for expiries not caused by a remote logout.
	 */
	private void handleSessionExpired(HttpServletRequest request, HttpServletResponse response, HttpSession session,
		boolean isOAuthSession, String contextPath, String relativePath) throws IOException {
		handleSessionExpired(request, response, session, isOAuthSession, contextPath, relativePath, false);
	}

	/**
	 * An OAuth session is left alive for logout.jsp when its target lacks forceOAuth=true; async
	 * non-/zkau requests always get forceOAuth=true and are invalidated at once. Non-OAuth
	 * sessions are invalidated and pointed at login.jsp?error=sessionExpired, as a redirect or as
	 * the command or JSON body.
	 */
	private void handleSessionExpired(HttpServletRequest request, HttpServletResponse response, HttpSession session,
		boolean isOAuthSession, String contextPath, String relativePath, boolean remoteLogout) throws IOException {
		boolean zkAuRequest = isZkAuRequest(relativePath);
		boolean asyncUiRequest = isAsyncUiRequest(request, relativePath);
		// An OAuth /zkau request with a live session gives
		// '/app/logout.jsp?localSessionTimeout=true&continue=…'; an OAuth XHR request gives
		// '/app/logout.jsp?forceOAuth=true&localSessionTimeout=true&continue=…'.
		boolean preserveOAuthSessionForRedirect = isOAuthSession && (zkAuRequest || !asyncUiRequest);
		String continueTarget = resolveSessionExpiredContinueTarget(request, session, relativePath);
		String redirectTarget = buildSessionExpiredRedirectTarget(session, isOAuthSession, contextPath,
				preserveOAuthSessionForRedirect, continueTarget);
		if (isOAuthSession && remoteLogout) {
			// '&' fits because OAuth targets always already carry localSessionTimeout=true.
			redirectTarget += "&skipOpenerLogout=true";
		}
		if (zkAuRequest) {
			if (shouldInvalidateBeforeRedirect(isOAuthSession, redirectTarget)) {
				invalidateSessionIfPresent(session);
			}
			writeZkRedirectResponse(response, redirectTarget);
			return;
		}

		if (asyncUiRequest) {
			invalidateSessionIfPresent(session);
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("X-Surveyor-Session-Expired", "1");
			response.getWriter().write("{\"error\":\"sessionExpired\",\"redirect\":\"" +
				escapeJson(redirectTarget) + "\"}");
			return;
		}

		if (isOAuthSession) {
			response.sendRedirect(redirectTarget);
		} else {
			invalidateSessionIfPresent(session);
			response.sendRedirect(contextPath + "/login.jsp?error=sessionExpired");
		}
	}

	/**
	 * A session that is no longer live cannot be kept, so forceOAuth=true is added in that case.
	 */
	private String buildSessionExpiredRedirectTarget(HttpSession session, boolean isOAuthSession,
		String contextPath, boolean preserveOAuthSessionForRedirect, String continueTarget) {
		if (!isOAuthSession) {
			return contextPath + "/login.jsp?error=sessionExpired";
		}
		if (preserveOAuthSessionForRedirect && isLiveSession(session)) {
			return buildLogoutRedirectTarget(contextPath, false, continueTarget, true);
		}
		return buildLogoutRedirectTarget(contextPath, true, continueTarget, true);
	}

	/**
	 * getId throws IllegalStateException on an invalidated session, which is the signal used here.
	 */
	private boolean isLiveSession(HttpSession session) {
		if (session == null) {
			return false;
		}
		try {
			session.getId();
			return true;
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while verifying live session state");
			return false;
		}
	}

	/**
	 * A prefix match, so '/zkau/web/...' resources also count.
	 */
	private boolean isZkAuRequest(String relativePath) {
		return relativePath != null &&
			(relativePath.startsWith("/zkau") || relativePath.startsWith("/zkcomet"));
	}

	private void updateUiContinueTargetIfPresent(HttpSession session, String relativePath, String queryString) {
		if (session == null || !isProtectedUiEntryPath(relativePath)) {
			return;
		}
		String continueTarget = buildContinueTarget(relativePath, queryString);
		if (isSafeContinueTarget(continueTarget)) {
			setSessionAttributeIfPresent(session, SESSION_UI_CONTINUE_TARGET, continueTarget);
		}
	}

	/**
	 * Order: the current protected page, also saved to the session; then the session's saved page;
	 * then the continue cookie read by LogoutServlet.
	 */
	private String resolveSessionExpiredContinueTarget(HttpServletRequest request, HttpSession session, String relativePath) {
		if (isProtectedUiEntryPath(relativePath)) {
			String currentContinueTarget = buildContinueTarget(relativePath, resolveEffectiveQueryString(request));
			if (isSafeContinueTarget(currentContinueTarget)) {
				setSessionAttributeIfPresent(session, SESSION_UI_CONTINUE_TARGET, currentContinueTarget);
				return currentContinueTarget;
			}
		}

		Object sessionContinueTarget = getSessionAttributeIfPresent(session, SESSION_UI_CONTINUE_TARGET);
		if (sessionContinueTarget instanceof String && isSafeContinueTarget((String) sessionContinueTarget)) {
			return (String) sessionContinueTarget;
		}

		return LogoutServlet.resolveContinueTargetFromCookies(request == null ? null : request.getCookies());
	}

	/**
	 * Repeats the forward-aware lookup from doFilter because callers here pass only the relative
	 * path.
	 */
	private String resolveEffectiveQueryString(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String forwardedQuery = (String) request.getAttribute("javax.servlet.forward.query_string");
		return forwardedQuery != null ? forwardedQuery : request.getQueryString();
	}

	/**
	 * An empty query adds nothing, so ('/index.zul', '') gives '/index.zul'; a blank path gives
	 * null.
	 */
	private String buildContinueTarget(String relativePath, String queryString) {
		if (relativePath == null || relativePath.trim().length() == 0) {
			return null;
		}
		return relativePath + (queryString != null && queryString.length() > 0 ? ("?" + queryString) : "");
	}

	/**
	 * Accepts only a path starting with a single '/'; '//host/x' is refused because browsers read
	 * it as another host, and CR, LF and backslash are refused too.
	 */
	private boolean isSafeContinueTarget(String continueTarget) {
		if (continueTarget == null || continueTarget.trim().length() == 0) {
			return false;
		}
		if (!continueTarget.startsWith("/") || continueTarget.startsWith("//")) {
			return false;
		}
		return continueTarget.indexOf('\r') < 0 &&
			continueTarget.indexOf('\n') < 0 &&
			continueTarget.indexOf('\\') < 0;
	}

	/**
	 * The separator switches to '&' after the first flag; a continue target that fails
	 * isSafeContinueTarget is left off rather than failing the redirect.
	 */
	private String buildLogoutRedirectTarget(String contextPath, boolean forceOAuthLogout,
		String continueTarget, boolean localSessionTimeout) {
		String redirectTarget = contextPath + "/logout.jsp";
		String separator = "?";

		if (forceOAuthLogout) {
			redirectTarget += separator + "forceOAuth" + "=true";
			separator = "&";
		}

		if (localSessionTimeout) {
			redirectTarget += separator + "localSessionTimeout" + "=true";
			separator = "&";
		}

		if (!isSafeContinueTarget(continueTarget)) {
			return redirectTarget;
		}

		try {
			redirectTarget += separator + "continue" + "=" +
				URLEncoder.encode(continueTarget, "UTF-8");
		} catch (Exception e) {
			logger.warn("Unable to encode continue target for logout redirect", e);
		}

		return redirectTarget;
	}

	/**
	 * /zkau and /zkcomet count as async outright; other requests count when X-Requested-With is
	 * XMLHttpRequest or Accept mentions application/json.
	 */
	private boolean isAsyncUiRequest(HttpServletRequest request, String relativePath) {
		if (isZkAuRequest(relativePath)) {
			return true;
		}

		String xRequestedWith = request.getHeader("X-Requested-With");
		if ("XMLHttpRequest".equalsIgnoreCase(xRequestedWith)) {
			return true;
		}

		String accept = request.getHeader("Accept");
		return accept != null && accept.contains("application/json");
	}

	/**
	 * OAuth sessions are kept only when the target does not already force OAuth logout.
	 */
	private boolean shouldInvalidateBeforeRedirect(boolean isOAuthSession, String redirectTarget) {
		if (!isOAuthSession) {
			return true;
		}

		return redirectTarget == null ||
			redirectTarget.indexOf("forceOAuth=true") >= 0;
	}

	/**
	 * Status 200 with a command list, cfmClose then redirect, the target JSON-escaped.
	 */
	private void writeZkRedirectResponse(HttpServletResponse response, String redirectTarget) throws IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/plain;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(
				"{\"rs\":["
						+ "[\"cfmClose\",[null]],"
						+ "[\"redirect\",[\"" + escapeJson(redirectTarget) + "\",\"\"]]"
						+ "]}"
		);
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again; 'a"b' becomes 'a\"b'.
	 */
	private String escapeJson(String input) {
		if (input == null) {
			return "";
		}
		return input.replace("\\", "\\\\")
				.replace("\"", "\\\"");
	}

	/**
	 * Accepts a Number or a numeric String; anything else gives null, which the caller reports as
	 * an invalid type.
	 */
	private Long parseLoginTimeMillis(Object loginTimeObj) {
		if (loginTimeObj instanceof Number) {
			return ((Number) loginTimeObj).longValue();
		}
		if (loginTimeObj instanceof String) {
			try {
				return Long.parseLong(((String) loginTimeObj).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Expects a non-null path, which doFilter always supplies.
	 */
	private boolean shouldSkipTokenRefreshForPath(String relativePath) {
		for (String prefix : TOKEN_REFRESH_SKIP_PATH_PREFIXES) {
			if (relativePath.startsWith(prefix)) {
				return true;
			}
		}
		for (String exactPath : TOKEN_REFRESH_SKIP_EXACT_PATHS) {
			if (relativePath.equals(exactPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These static helpers turn the IllegalStateException from an invalidated session into null,
	 * false or a no-op, so a session invalidated mid-request by another thread or an OAuth call
	 * does not abort the filter.
	 */
	private static Object getSessionAttributeIfPresent(HttpSession session, String name) {
		if (session == null) {
			return null;
		}
		try {
			return session.getAttribute(name);
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while reading attribute '" + name + "'");
			return null;
		}
	}

	private static Enumeration<String> getSessionAttributeNamesIfPresent(HttpSession session) {
		if (session == null) {
			return Collections.enumeration(Collections.<String>emptyList());
		}
		try {
			return session.getAttributeNames();
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while reading attribute names");
			return Collections.enumeration(Collections.<String>emptyList());
		}
	}

	/**
	 * Returns false for a null or invalid session, letting callers treat a failed write as an
	 * expiry.
	 */
	private static boolean setSessionAttributeIfPresent(HttpSession session, String name, Object value) {
		if (session == null) {
			return false;
		}
		try {
			session.setAttribute(name, value);
			return true;
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while setting attribute '" + name + "'");
			return false;
		}
	}

	private static void removeSessionAttributeIfPresent(HttpSession session, String name) {
		if (session == null) {
			return;
		}
		try {
			session.removeAttribute(name);
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while removing attribute '" + name + "'");
		}
	}

	private static void invalidateSessionIfPresent(HttpSession session) {
		if (session == null) {
			return;
		}
		try {
			session.invalidate();
		} catch (IllegalStateException e) {
			logger.debug("Session was already invalidated before invalidate() completed");
		}
	}

	/**
	 * Returns the strings 'null' or 'invalidated' for logging instead of throwing.
	 */
	private static String safeGetSessionId(HttpSession session) {
		if (session == null) {
			return "null";
		}
		try {
			return session.getId();
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while reading session id");
			return "invalidated";
		}
	}

	/**
	 * getSession(false) never creates a session here.
	 */
	private HttpSession getCurrentSession(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		try {
			return request.getSession(false);
		} catch (IllegalStateException e) {
			logger.debug("Request session became invalid while retrieving the current session");
			return null;
		}
	}

	/**
	 * Callers must return at once on null: a retired flag triggers restartOAuthSession and a
	 * vanished session triggers the expiry reply, both of which have written the response. The
	 * operation name only feeds the log.
	 */
	private HttpSession refreshSessionAfterOAuthWork(HttpServletRequest request,
												HttpServletResponse response,
												boolean isOAuthSession,
												String contextPath,
												String relativePath,
												String operation) throws IOException, ServletException {
		if (isAccessRetired(request)) {
			restartOAuthSession(request, response, getCurrentSession(request), relativePath,
				OAuthConfig.getInstance());
			return null;
		}
		HttpSession currentSession = getCurrentSession(request);
		if (currentSession != null) {
			return currentSession;
		}
		logger.info(operation + " invalidated the current Surveyor session; treating request as expired");
		handleSessionExpired(request, response, null, isOAuthSession, contextPath, relativePath);
		return null;
	}

	/**
	 * An explicit surveyor.auth.type decides alone; only without it do oauth.loginTime or
	 * oauth.access_token mark the session as OAuth.
	 */
	private boolean isOAuthAuthenticatedSession(HttpSession session) {
		if (session == null) {
			return false;
		}

		String authType = (String) getSessionAttributeIfPresent(session, "surveyor.auth.type");
		if (authType != null) {
			return "oauth".equals(authType);
		}

		return getSessionAttributeIfPresent(session, "oauth.loginTime") != null ||
			getSessionAttributeIfPresent(session, "oauth.access_token") != null;
	}

}
