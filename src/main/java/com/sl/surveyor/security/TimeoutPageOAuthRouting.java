/*
 * Decides, from the request's cookies alone, where a session-timeout page sends the user. resolve
 * makes one pass over the cookie array, looking for the two fixed OAUTHAGENT names and the
 * caller-supplied CSRF cookie name. It also asks LogoutServlet and SurveyorAuthRoutingCookie for
 * the stop-on-bridge flag, the routing cookie value and the persisted continue target, and returns
 * the outcome as an immutable Decision. The page reads the Start Again link from getStartAgainUrl
 * and the form target from getFormActionUrl. The class holds only constants, so its methods can be
 * called in any order.
 */
package com.sl.surveyor.security;

import com.sl.surveyor.servlets.LogoutServlet;

import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

/**
 * Centralized timeout-page routing rules for the OAuth integration.
 *
 * Behaviour:
 * - Complete OAUTHAGENT cookies, or an oauth routing cookie without any OAUTHAGENT
 *   cookies → "Start Again" returns to the AutomatedAnalytics entry page.
 * - All other sessions → "Start Again" returns to the normal Surveyor landing page.
 * - Any OAuth signal (OAUTHAGENT cookie, oauth routing cookie or stop-on-bridge cookie)
 *   → the form action is the local session timeout target built by LogoutServlet.
 * - The timeout page never redirects to the OAuth logout endpoint.
 */
public final class TimeoutPageOAuthRouting {

	private static final Logger logger = Logger.getLogger(TimeoutPageOAuthRouting.class);

	/** Normal local/LDAP timeout target. */
	public static final String DEFAULT_START_AGAIN_URL = "/surveyor";

	/** OAuth timeout target. */
	public static final String OAUTH_START_AGAIN_URL = "/surveyor/index.zul?open=AutomatedAnalytics";

	private static final String OAUTH_LOGIN_COOKIE = "OAUTHAGENT-LOGIN";
	private static final String OAUTH_ACCESS_TOKEN_COOKIE = "OAUTHAGENT-AT";

	private TimeoutPageOAuthRouting() {
	}

	/**
	 * Delegates with a null context path, which is passed unchanged to
	 * LogoutServlet.buildLocalSessionTimeoutTarget when an OAuth timeout is detected.
	 */
	public static Decision resolve(final Cookie[] cookies, final String csrfCookieName) {
            return resolve(null, cookies, csrfCookieName);
        }
        
	public static Decision resolve(final String contextPath, final Cookie[] cookies, final String csrfCookieName) {
		boolean hasOAuthLogin = false;
		boolean hasOAuthAT = false;
		boolean hasOAuthCSRF = false;
                boolean hasStopOnBridgeCookie = LogoutServlet.hasStopOnBridgeCookie(cookies);
                String authTypeCookie = SurveyorAuthRoutingCookie.getCookieValue(cookies);

		// A null array leaves all three cookie flags false, so the outcome then rests only on the
		// routing cookie and the stop-on-bridge check; null entries are skipped. With a null
		// csrfCookieName the CSRF flag is never set, so the cookie set can never count as
		// complete.
		if (cookies != null) {
			for (final Cookie cookie : cookies) {
				if (cookie == null) {
					continue;
				}
				final String cookieName = cookie.getName();
				if (OAUTH_LOGIN_COOKIE.equals(cookieName)) {
					hasOAuthLogin = true;
				} else if (OAUTH_ACCESS_TOKEN_COOKIE.equals(cookieName)) {
					hasOAuthAT = true;
				} else if (csrfCookieName != null && csrfCookieName.equals(cookieName)) {
					hasOAuthCSRF = true;
				}
			}
		}

		// All three OAUTHAGENT cookies make a "complete" OAuth state; any subset is stale.
                final boolean hasAnyOAuthCookie = hasOAuthLogin || hasOAuthAT || hasOAuthCSRF;
		final boolean cleanOAuthCookies = hasOAuthLogin && hasOAuthAT && hasOAuthCSRF;
                // The stale and local-route flags only feed the log line below and do not change
                // the returned decision.
                final boolean staleOAuthCookies = hasAnyOAuthCookie && !cleanOAuthCookies;
                final boolean localAuthRoute = "local".equals(authTypeCookie) || "ldap".equals(authTypeCookie);
                final boolean oauthAuthRoute = "oauth".equals(authTypeCookie);

                // Any OAuth signal makes this an OAuth timeout
                final boolean oauthTimeout = hasAnyOAuthCookie || oauthAuthRoute || hasStopOnBridgeCookie;
                final boolean redirectToOAuthLogout = false;

                final String persistedContinueTarget = LogoutServlet.resolveContinueTargetFromCookies(cookies);
                final String startAgainUrl;
                // Example: the LOGIN and AT cookies are present but the CSRF cookie is not, and
                // the routing cookie is "oauth". hasAnyOAuthCookie is true and the set is
                // incomplete, so neither condition holds and the default URL is chosen.
                // oauthTimeout is still true, so a local timeout URL is built.
                if (cleanOAuthCookies || (oauthAuthRoute && !hasAnyOAuthCookie)) {
                        startAgainUrl = OAUTH_START_AGAIN_URL;
                } else {
                        startAgainUrl = DEFAULT_START_AGAIN_URL;
                }
                // Null when there is no OAuth signal at all; getFormActionUrl treats null or blank
                // as absent and falls back to another URL.
                final String localSessionTimeoutUrl = oauthTimeout
                        ? LogoutServlet.buildLocalSessionTimeoutTarget(contextPath)
                        : null;

                logger.info(
			"Timeout page routing decision: authTypeCookie="
				+ authTypeCookie
				+ ", hasOAuthLogin="
				+ hasOAuthLogin
				+ ", hasOAuthAT="
				+ hasOAuthAT
				+ ", hasOAuthCSRF="
				+ hasOAuthCSRF
                                + ", hasStopOnBridgeCookie=" + hasStopOnBridgeCookie
				+ ", cleanOAuthCookies="
				+ cleanOAuthCookies
                                + ", staleOAuthCookies=" + staleOAuthCookies
				+ ", localAuthRoute="
				+ localAuthRoute
				+ ", oauthAuthRoute="
				+ oauthAuthRoute
                                + ", redirectToOAuthLogout=" + redirectToOAuthLogout
				+ ", oauthTimeout="
                                + oauthTimeout
                                + ", localSessionTimeoutUrl=" + localSessionTimeoutUrl
				+ ", persistedContinueTarget="
                                + persistedContinueTarget + ", startAgainUrl=" + startAgainUrl);

                return new Decision(redirectToOAuthLogout, startAgainUrl, localSessionTimeoutUrl);
	}

	/**
	 * Immutable result of resolve; its constructor is private, so resolve is the only place that
	 * creates one.
	 */
	public static final class Decision {
		private final boolean redirectToOAuthLogout;
		private final String startAgainUrl;
                private final String forcedLogoutUrl;

                private Decision(
                        final boolean redirectToOAuthLogout,
                        final String startAgainUrl,
                        final String forcedLogoutUrl) {
			this.redirectToOAuthLogout = redirectToOAuthLogout;
			this.startAgainUrl = startAgainUrl;
                        this.forcedLogoutUrl = forcedLogoutUrl;
		}

		public boolean shouldRedirectToOAuthLogout() {
			return redirectToOAuthLogout;
		}

		public String getStartAgainUrl() {
			return startAgainUrl;
		}

                /**
                 * Returns the local timeout target from resolve when it is non-blank. Otherwise,
                 * because resolve always passes false for the redirect flag, the supplied OAuth
                 * logout URL is ignored and the Start Again URL is returned.
                 */
                public String getFormActionUrl(final String oauthLogoutUrl) {
                        if (forcedLogoutUrl != null && forcedLogoutUrl.trim().length() > 0) {
                                return forcedLogoutUrl;
                        }
                        return redirectToOAuthLogout && oauthLogoutUrl != null && oauthLogoutUrl.trim().length() > 0
                                ? oauthLogoutUrl.trim()
                                : startAgainUrl;
                }
	}
}
