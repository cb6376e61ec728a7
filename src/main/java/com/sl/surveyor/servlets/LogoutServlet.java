/*
 * Ends a user's login session and sends the browser to the next page: a local page, or, for OAuth
 * sessions or when forceOAuth=true, the authorization server's logout endpoint or a local logout
 * bridge page. service first reads what it needs from the session and the request cookies: the
 * continue target, id token hint and VCM window and token values. It then writes the audit event,
 * invalidates the session, clears or rewrites the cookies and redirects. Public static helpers are
 * shared with other pages: the sync methods copy session attributes into HttpOnly cookies while
 * the session lives, others build logout and bridge URLs and the bridge page's
 * Content-Security-Policy, and others read VCM values from deep-link query strings. The
 * session-or-cookie resolvers read the session first and fall back to the copied cookie, so the
 * values stay available after the session has ended.
 */
package com.sl.surveyor.servlets;

import com.sl.security.AuditLogger;
import com.sl.security.OAuthConfig;
import com.sl.surveyor.security.SurveyorAuthRoutingCookie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * LogoutServlet
 * <p>
 * Provides support for logging out
 *
 */
public class LogoutServlet extends HttpServlet {

    /**
     * Lifetime of the continue cookie written by writeLogoutContinueCookie: 5 * 60 = 300 seconds,
     * after which the browser discards it even if the close page never reads it.
     */
    private static final int OAUTH_LOGOUT_CONTINUE_COOKIE_MAX_AGE_SECONDS = 5 * 60;

	/**
     * Default serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(LogoutServlet.class);
    /**
     * The base policy ends inside the frame-src directive.
     * buildOAuthLogoutBridgeContentSecurityPolicy can therefore append the OAuth agent origin to
     * frame-src before the tail, which starts with "; ", closes that directive.
     */
    private static final String OAUTH_LOGOUT_BRIDGE_BASE_CONTENT_SECURITY_POLICY =
            "default-src 'none'; connect-src 'self'; frame-src 'self'";
    private static final String OAUTH_LOGOUT_BRIDGE_TAIL_CONTENT_SECURITY_POLICY =
            "; script-src 'self'; base-uri 'none'; form-action 'none'; frame-ancestors 'self'";
    /**
     * Path appended to the OAuth agent origin for the server-to-server POST in
     * requestCrossHostVcmLogout.
     */
    private static final String OAUTH_LOGOUT_REQUEST_ENDPOINT = "/auth/login/bridge/request-logout";
    /**
     * These four cookies hold copies of the four VCM session attributes declared below.
     * syncVcmLogoutBridgeStateCookies writes them, the resolvers read them back when the session
     * lacks the value, and clearVcmLogoutBridgeStateCookies removes them during logout.
     */
    private static final String VCM_LOGOUT_BRIDGE_TOKEN_COOKIE = "SURVEYOR-VCM-LOGOUT-BRIDGE";
    private static final String VCM_LOGOUT_REQUEST_TOKEN_COOKIE = "SURVEYOR-VCM-LOGOUT-REQUEST";
    private static final String VCM_WINDOW_ID_COOKIE = "SURVEYOR-VCM-WINDOW-ID";
    private static final String VCM_LOGOUT_RELAY_TOKEN_COOKIE = "SURVEYOR-VCM-LOGOUT-RELAY";
    /**
     * Cookie copies of the UI continue target and the id token, URL-encoded on write and decoded
     * and trimmed by resolveCookieValue on read.
     */
    private static final String OAUTH_UI_CONTINUE_TARGET_COOKIE = "SURVEYOR-OAUTH-UI-CONTINUE";
    private static final String OAUTH_ID_TOKEN_HINT_COOKIE = "SURVEYOR-OAUTH-ID-TOKEN-HINT";

    /**
     * Both paths are joined to the context path. The bridge page is the redirect target when
     * logout stops on the bridge. The close page is the post-logout redirect given to the
     * authorization server, and it is the only path to which the continue cookie is sent.
     */
    public static final String OAUTH_LOGOUT_BRIDGE_PATH = "/oauth_logout_bridge.jsp";
    public static final String OAUTH_LOGOUT_CLOSE_PATH = "/oauth_logout_close.jsp";
    /**
     * Its value is the URL-encoded continue target, and the cookie is scoped to the close page
     * path rather than the context path.
     */
    public static final String OAUTH_LOGOUT_CONTINUE_COOKIE = "surveyor_oauth_logout_continue";
    /**
     * Holds the literal "true" while the session asks to stop on the bridge. Any other value, or
     * no cookie, counts as false in hasStopOnBridgeCookie.
     */
    public static final String STOP_ON_BRIDGE_COOKIE = "SURVEYOR-STOP-ON-BRIDGE";
    public static final String OAUTH_LAUNCH_SOURCE_SESSION_ATTRIBUTE = "oauth.launchSource";
    public static final String OAUTH_UI_CONTINUE_TARGET_SESSION_ATTRIBUTE = "oauth.ui.continueTarget";
    public static final String VCM_LOGOUT_BRIDGE_TOKEN_SESSION_ATTRIBUTE = "oauth.vcmLogoutBridgeToken";
    public static final String VCM_LOGOUT_REQUEST_TOKEN_SESSION_ATTRIBUTE = "oauth.vcmLogoutRequestToken";
    public static final String VCM_WINDOW_ID_SESSION_ATTRIBUTE = "oauth.vcmWindowId";
    public static final String VCM_LOGOUT_RELAY_TOKEN_SESSION_ATTRIBUTE = "oauth.vcmLogoutRelayToken";
    /**
     * Request and deep-link query parameter names. The boolean flags among them count as set only
     * when their value equals "true", ignoring case.
     */
    public static final String OAUTH_AGENT_BASE_PARAM = "oauth_agent_base";
    public static final String CONTINUE_PARAM = "continue";
    public static final String OAUTH_UI_LOGIN_REDIRECT_PARAM = "aa_login_redirect_uri";
    public static final String FORCE_OAUTH_LOGOUT_PARAM = "forceOAuth";
    public static final String LAUNCH_SOURCE_PARAM = "launchSource";
    public static final String VCM_LOGOUT_BRIDGE_TOKEN_PARAM = "vcmLogoutBridgeToken";
    public static final String VCM_LOGOUT_REQUEST_TOKEN_PARAM = "vcmLogoutRequestToken";
    public static final String VCM_WINDOW_ID_PARAM = "vcmWindowId";
    public static final String VCM_LOGOUT_RELAY_TOKEN_PARAM = "vcmLogoutRelayToken";
    public static final String LAUNCH_SOURCE_VCM = "VCM";
    public static final String STOP_ON_BRIDGE_PARAM = "stopOnBridge";
    public static final String SKIP_OPENER_LOGOUT_PARAM = "skipOpenerLogout";
    public static final String LOCAL_SESSION_TIMEOUT_PARAM = "localSessionTimeout";
    /**
     * The session value must be Boolean.TRUE. A String "true" stored under this name is not
     * recognized by shouldStopOnBridgeForSession.
     */
    public static final String STOP_ON_LOGOUT_BRIDGE_SESSION_ATTRIBUTE = "oauth.stopOnLogoutBridge";

    /**
     * Services the request to this servlet.
     *
     * @param req  the http request.
     * @param resp the http response
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // First check if this is an OAuth user to determine logout strategy
        boolean isOAuthUser = isOAuthAuthenticated(req);
        // forceOAuth=true sends even non-OAuth sessions, or requests with no session at all, down
        // the authorization-server path.
        boolean forceOAuthLogout = "true".equalsIgnoreCase(req.getParameter(FORCE_OAUTH_LOGOUT_PARAM));
        boolean useAuthServerLogout = isOAuthUser || forceOAuthLogout;

        // Get session before invalidation
        HttpSession currentSession = req.getSession(false);
        // A continue parameter wins when it passes sanitizeContinueTarget. Only on the
        // authorization-server path is the stored target from the session or its cookie tried
        // next, and this must happen before the session is invalidated.
        String continueTarget = sanitizeContinueTarget(req.getParameter(CONTINUE_PARAM));
        if (continueTarget == null && useAuthServerLogout) {
            continueTarget = resolveContinueTarget(req, currentSession);
        }

        // Determine component based on authentication type
        AuditLogger.AuditComponent component = determineAuthComponent(req);
        String logoutMessage = determineLogoutMessage(component);

        // For OAuth users, invalidate session but redirect to auth server
        if (useAuthServerLogout) {
            boolean stopOnBridgeRequested = "true".equalsIgnoreCase(req.getParameter(STOP_ON_BRIDGE_PARAM));
            boolean localSessionTimeout = "true".equalsIgnoreCase(req.getParameter(LOCAL_SESSION_TIMEOUT_PARAM));
            boolean vcmLaunchedSession = shouldStopOnBridgeForRequest(req, currentSession);
            // stopOnBridge ends logout on the local bridge page instead of the authorization
            // server's endpoint. A local session timeout or an explicit stopOnBridge=true forces
            // it. Otherwise it applies only to a real, unforced OAuth session marked as
            // VCM-launched by session attribute or cookie. Example: localSessionTimeout=true sets
            // both stopOnBridge and skipOpenerLogout, so no cross-host VCM request is sent.
            boolean stopOnBridge = localSessionTimeout
                    || stopOnBridgeRequested
                    || (isOAuthUser && !forceOAuthLogout && vcmLaunchedSession);
            boolean skipOpenerLogout = "true".equalsIgnoreCase(req.getParameter(SKIP_OPENER_LOGOUT_PARAM))
                    || localSessionTimeout;
            // The POST to the OAuth agent runs synchronously before the redirect and handles its
            // own failures. A slow or failing agent can delay logout by up to the configured
            // connect and read timeouts, but it does not stop it.
            if (stopOnBridge && !skipOpenerLogout) {
                requestCrossHostVcmLogout(req, currentSession);
            }
            // The URL is built before invalidation because it reads the id token and VCM values
            // from the session. Reading attributes of an invalidated session throws
            // IllegalStateException.
            String authServerLogoutUrl = buildAuthServerLogoutUrl(req, currentSession, continueTarget, stopOnBridge, skipOpenerLogout);

            // Log the logout event before invalidation
            Principal userPrincipal = req.getUserPrincipal();
            // The audit fields fall back to "unknown" and "no-session", so the event is still
            // recorded for anonymous or session-less requests.
            String userName = userPrincipal != null ? userPrincipal.getName() : "unknown";
            String clientIP = getClientIP(req);
            String sessionId = currentSession != null ? currentSession.getId() : "no-session";
            
            AuditLogger.logSecurityEvent(
                userName,
                AuditLogger.AuditAction.LOGOUT,
                clientIP,
                sessionId,
                component,
                logoutMessage
            );
            
            if (currentSession != null) {
                currentSession.invalidate();
            }
            // The state cookies and the routing cookie are expired only after their values were
            // read above. The expiry headers change the response only, not the cookies already
            // read from this request.
            SurveyorAuthRoutingCookie.clear(req, resp);
            clearStopOnBridgeCookie(req, resp);
            clearVcmLogoutBridgeStateCookies(req, resp);
            clearUiContinueTargetCookie(req, resp);
            clearIdTokenHintCookie(req, resp);
            // With stopOnBridge the continue cookie is cleared instead of written, since the
            // bridge URL carries no return target. Otherwise the target is stored for the close
            // page.
            writeLogoutContinueCookie(req, resp, stopOnBridge ? null : continueTarget);
            resp.sendRedirect(authServerLogoutUrl);
        } else {
            // For a non-OAuth logout the audit record and cookie cleanup are the same. No VCM
            // signal is sent, the continue cookie is always cleared, and the redirect goes to the
            // sanitized continue parameter, or to /index.jsp, under the context path.
            Principal userPrincipal = req.getUserPrincipal();
            String userName = userPrincipal != null ? userPrincipal.getName() : "unknown";
            String clientIP = getClientIP(req);
            String sessionId = currentSession != null ? currentSession.getId() : "no-session";

            AuditLogger.logSecurityEvent(
                    userName,
                    AuditLogger.AuditAction.LOGOUT,
                    clientIP,
                    sessionId,
                    component,
                    logoutMessage
            );

            if (currentSession != null) {
                currentSession.invalidate();
            }
            SurveyorAuthRoutingCookie.clear(req, resp);
            clearStopOnBridgeCookie(req, resp);
            clearVcmLogoutBridgeStateCookies(req, resp);
            clearUiContinueTargetCookie(req, resp);
            clearIdTokenHintCookie(req, resp);
            clearLogoutContinueCookie(req, resp);
            resp.sendRedirect(resolveLocalRedirectTarget(req, continueTarget));
        }
    }

    /**
     * Check if the request represents an OAuth-authenticated user.
     *
     * @param request the HTTP request
     * @return true if OAuth authenticated
     */
    private boolean isOAuthAuthenticated(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }

        // An explicit surveyor.auth.type decides on its own, so "ldap" returns false even when an
        // access token is present. Only when the attribute is missing does a non-blank
        // oauth.access_token mark the session as OAuth. With no session the request is not OAuth.
        String authType = (String) session.getAttribute("surveyor.auth.type");
        if (authType != null) {
            return "oauth".equals(authType);
        }

        String accessToken = (String) session.getAttribute("oauth.access_token");
        return accessToken != null && !accessToken.trim().isEmpty();
    }

    /**
     * Shorter form that reads skipOpenerLogout=true from the request; a null request counts as
     * false.
     */
    public static String buildAuthServerLogoutUrl(HttpServletRequest request, HttpSession session, String continueTarget, boolean stopOnBridge) {
        boolean skipOpenerLogout = request != null && "true".equalsIgnoreCase(request.getParameter(SKIP_OPENER_LOGOUT_PARAM));
        return buildAuthServerLogoutUrl(request, session, continueTarget, stopOnBridge, skipOpenerLogout);
    }

    /**
     * Picks one of three results. With stopOnBridge and a non-null request, the local bridge URL
     * is returned even when no OAuth configuration exists. Otherwise the configured logout
     * endpoint is used, with the absolute close page as post-logout redirect and the absolute
     * continue URL appended. A missing config, a null or blank logout URL, or any exception gives
     * the local fallback.
     */
    public static String buildAuthServerLogoutUrl(HttpServletRequest request, HttpSession session, String continueTarget, boolean stopOnBridge, boolean skipOpenerLogout) {
        // All inputs are gathered before the try block, so the fallback is ready for each failure
        // branch below.
        String fallback = resolveLocalRedirectTarget(request, continueTarget);
        String idTokenHint = resolveIdTokenHint(request, session);
        String vcmLogoutRequestToken = resolveVcmLogoutRequestToken(request, session);
        String vcmWindowId = resolveVcmWindowId(request, session);
        String vcmLogoutRelayToken = resolveVcmLogoutRelayToken(request, session);
        String uiLoginRedirectUrl = buildAbsoluteContinueUrl(request, continueTarget);
        
        try {
            OAuthConfig oauthConfig = OAuthConfig.getInstance();
            String oauthAgentBaseUrl = oauthConfig == null ? null : oauthConfig.getResolvedOAuthAgentUrl(request.getServerName());
            
            if (stopOnBridge) {
                String bridgeUrl = buildOAuthLogoutBridgeUrl(request, oauthAgentBaseUrl, idTokenHint, true, skipOpenerLogout, vcmLogoutRequestToken, vcmWindowId, vcmLogoutRelayToken);
                if (bridgeUrl != null) {
                    return bridgeUrl;
                }
            }
            
            if (oauthConfig == null) {
                return fallback;
            }
            // The close page URL is passed without a continue query. In service the continue
            // target travels separately, in the cookie written after this call.
            String postLogoutRedirectUri = buildAbsoluteLogoutCloseUrl(request);
            String url = oauthConfig.getLogoutUrl(request.getServerName(), idTokenHint, postLogoutRedirectUri);
            if (url == null) {
                return fallback;
            }
            url = url.trim();
            if (url.isEmpty()) {
                return fallback;
            }
            // The UI redirect is added only off the bridge path, and appendQueryParameter skips it
            // when there is no continue target. Example: a logout URL that already has a query
            // gets &aa_login_redirect_uri=https%3A%2F%2Fhost%2Fctx%2Fhome.
            if (!stopOnBridge) {
                url = appendQueryParameter(url, OAUTH_UI_LOGIN_REDIRECT_PARAM, uiLoginRedirectUrl);
            }
            return url;
        } catch (Exception e) {
            logger.debug("OAuthConfig not available for logout URL resolution", e);
        }
        return fallback;
    }

    /**
     * The continue target is joined to the context path. Context /ctx with /home?tab=2 gives
     * /ctx/home?tab=2, and a null target gives /ctx/index.jsp.
     */
    private static String resolveLocalRedirectTarget(HttpServletRequest request, String continueTarget) {
        if (continueTarget != null) {
            return request.getContextPath() + continueTarget;
        }
        return request.getContextPath() + "/index.jsp";
    }

    private static String sanitizeContinueTarget(String continueTarget) {
        if (continueTarget == null) {
            return null;
        }
        String trimmed = continueTarget.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Only paths rooted in this application pass. "/home" is kept, while "home", the
        // protocol-relative "//host/x", and anything containing CR, LF or a backslash return null.
        if (!trimmed.startsWith("/") || trimmed.startsWith("//")) {
            return null;
        }
        if (trimmed.indexOf('\r') >= 0 || trimmed.indexOf('\n') >= 0 || trimmed.indexOf('\\') >= 0) {
            return null;
        }

        try {
            // Parsing as a URI rejects schemes, authorities and fragments. Malformed input throws
            // and is rejected in the catch block.
            URI uri = new URI(trimmed);
            if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getRawFragment() != null) {
                return null;
            }

            String rawPath = uri.getRawPath();
            if (rawPath == null || !rawPath.startsWith("/") || rawPath.startsWith("//")) {
                return null;
            }

            // The raw path is percent-decoded before the segment check so that encoded dot
            // segments are caught too: /a/%2e%2e/b decodes to /a/../b and is rejected.
            String decodedPath = URLDecoder.decode(rawPath, "UTF-8");
            if (decodedPath.indexOf('\\') >= 0 || containsUnsafePathSegments(decodedPath)) {
                return null;
            }

            // The raw, still-encoded path and query are returned rather than the decoded form, so
            // /home?tab=2&x=%20 comes back unchanged.
            StringBuilder sanitized = new StringBuilder(rawPath);
            if (uri.getRawQuery() != null) {
                sanitized.append('?').append(uri.getRawQuery());
            }
            return sanitized.toString();
        } catch (Exception e) {
            logger.debug("Rejecting unsafe continue target: " + trimmed, e);
            return null;
        }
    }

    /**
     * A null or empty path counts as unsafe. split("/") gives an empty first segment for the
     * leading slash, so "/a/./b" yields "", "a", ".", "b", and the "." rejects it. Names such as
     * "..foo" pass.
     */
    private static boolean containsUnsafePathSegments(String path) {
        if (path == null || path.isEmpty()) {
            return true;
        }
        String[] pathSegments = path.split("/");
        for (String segment : pathSegments) {
            if (".".equals(segment) || "..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private static String resolveIdTokenHint(HttpServletRequest request, HttpSession session) {
        // The session value comes first, then the cookie copy written by syncIdTokenHintCookie; a
        // null request skips the cookie lookup.
        String idTokenHint = resolveIdTokenHintFromSession(session);
        if (idTokenHint != null) {
            return idTokenHint;
        }
        return resolveIdTokenHintFromCookies(request == null ? null : request.getCookies());
    }

    private static String resolveIdTokenHintFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        // Non-string or blank values count as missing.
        Object idToken = session.getAttribute("oauth.id_token");
        if (!(idToken instanceof String)) {
            return null;
        }
        String trimmed = ((String) idToken).trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static String resolveIdTokenHintFromCookies(Cookie[] cookies) {
        String idTokenHint = resolveCookieValue(cookies, OAUTH_ID_TOKEN_HINT_COOKIE);
        if (idTokenHint == null) {
            return null;
        }
        String trimmed = idTokenHint.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    public static boolean shouldStopOnBridgeForSession(HttpSession session) {
        if (session == null) {
            return false;
        }
        // Reading from an invalidated session throws IllegalStateException, and that is treated as
        // not stopping on the bridge.
        try {
            Object value = session.getAttribute(STOP_ON_LOGOUT_BRIDGE_SESSION_ATTRIBUTE);
            return Boolean.TRUE.equals(value);
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Either source is enough: the session flag, or the cookie that remains after the session
     * ends.
     */
    public static boolean shouldStopOnBridgeForRequest(HttpServletRequest request, HttpSession session) {
        return shouldStopOnBridgeForSession(session)
                || (request != null && hasStopOnBridgeCookie(request.getCookies()));
    }

    public static boolean hasStopOnBridgeCookie(Cookie[] cookies) {
        if (cookies == null) {
            return false;
        }
        for (Cookie cookie : cookies) {
            // The value must be "true", ignoring case, and null entries in the array are skipped.
            if (cookie != null && STOP_ON_BRIDGE_COOKIE.equals(cookie.getName()) && "true".equalsIgnoreCase(cookie.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the session flag to the browser: it sets the cookie when the flag is true and expires
     * it otherwise. The flag then stays visible to shouldStopOnBridgeForRequest once the session
     * is gone.
     */
    public static void syncStopOnBridgeCookie(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        if (request == null || response == null) {
            return;
        }
        if (shouldStopOnBridgeForSession(session)) {
            setStopOnBridgeCookie(response, request.getContextPath(), request.isSecure());
            return;
        }
        clearStopOnBridgeCookie(request, response);
    }

    /**
     * Stores the sanitized session continue target URL-encoded, so characters such as ? and &
     * survive in the cookie value. A missing target or an encoding failure expires the cookie
     * instead.
     */
    public static void syncUiContinueTargetCookie(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        if (request == null || response == null) {
            return;
        }
        String continueTarget = resolveContinueTargetFromSession(session);
        if (continueTarget == null) {
            clearUiContinueTargetCookie(request, response);
            return;
        }
        try {
            Cookie cookie = new Cookie(OAUTH_UI_CONTINUE_TARGET_COOKIE, URLEncoder.encode(continueTarget, "UTF-8"));
            cookie.setPath(resolveCookiePath(request.getContextPath()));
            cookie.setHttpOnly(true);
            cookie.setSecure(request.isSecure());
            response.addCookie(cookie);
        } catch (Exception e) {
            logger.warn("Unable to encode OAuth UI continue target cookie: " + continueTarget, e);
            clearUiContinueTargetCookie(request, response);
        }
    }

    /**
     * Uses the same pattern for the id token: an encoded copy when the session holds one, an
     * expired cookie otherwise. The token itself is not written to the log on failure.
     */
    public static void syncIdTokenHintCookie(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        if (request == null || response == null) {
            return;
        }
        String idTokenHint = resolveIdTokenHintFromSession(session);
        if (idTokenHint == null) {
            clearIdTokenHintCookie(request, response);
            return;
        }
        try {
            Cookie cookie = new Cookie(OAUTH_ID_TOKEN_HINT_COOKIE, URLEncoder.encode(idTokenHint, "UTF-8"));
            cookie.setPath(resolveCookiePath(request.getContextPath()));
            cookie.setHttpOnly(true);
            cookie.setSecure(request.isSecure());
            response.addCookie(cookie);
        } catch (Exception e) {
            logger.warn("Unable to encode OAuth id_token_hint cookie", e);
            clearIdTokenHintCookie(request, response);
        }
    }

    /**
     * A cookie is expired only when its name and path match the ones used to set it. Each set and
     * clear call in this class therefore derives the path through resolveCookiePath from the same
     * context path.
     */
    public static void clearUiContinueTargetCookie(HttpServletRequest request, HttpServletResponse response) {
        if (request == null || response == null) {
            return;
        }
        Cookie cookie = new Cookie(OAUTH_UI_CONTINUE_TARGET_COOKIE, "");
        cookie.setPath(resolveCookiePath(request.getContextPath()));
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    public static void clearIdTokenHintCookie(HttpServletRequest request, HttpServletResponse response) {
        if (request == null || response == null) {
            return;
        }
        Cookie cookie = new Cookie(OAUTH_ID_TOKEN_HINT_COOKIE, "");
        cookie.setPath(resolveCookiePath(request.getContextPath()));
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /**
     * Each of the four cookies is written or expired from its own session attribute. A session
     * holding only a window id thus produces one cookie and three expiry headers.
     */
    public static void syncVcmLogoutBridgeStateCookies(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        if (request == null || response == null) {
            return;
        }
        syncVcmLogoutBridgeStateCookie(response, request.getContextPath(), request.isSecure(), VCM_LOGOUT_BRIDGE_TOKEN_COOKIE, resolveVcmLogoutBridgeTokenFromSession(session));
        syncVcmLogoutBridgeStateCookie(response, request.getContextPath(), request.isSecure(), VCM_LOGOUT_REQUEST_TOKEN_COOKIE, resolveVcmLogoutRequestTokenFromSession(session));
        syncVcmLogoutBridgeStateCookie(response, request.getContextPath(), request.isSecure(), VCM_WINDOW_ID_COOKIE, resolveVcmWindowIdFromSession(session));
        syncVcmLogoutBridgeStateCookie(response, request.getContextPath(), request.isSecure(), VCM_LOGOUT_RELAY_TOKEN_COOKIE, resolveVcmLogoutRelayTokenFromSession(session));
    }

    /**
     * The value is trimmed before encoding, and a blank value counts as absent.
     */
    private static void syncVcmLogoutBridgeStateCookie(HttpServletResponse response, String contextPath, boolean secure, String cookieName, String value) {
        if (value == null || value.trim().length() == 0) {
            clearVcmLogoutBridgeStateCookie(response, contextPath, secure, cookieName);
            return;
        }
        try {
            Cookie cookie = new Cookie(cookieName, URLEncoder.encode(value.trim(), "UTF-8"));
            cookie.setPath(resolveCookiePath(contextPath));
            cookie.setHttpOnly(true);
            cookie.setSecure(secure);
            response.addCookie(cookie);
        } catch (Exception e) {
            logger.warn("Unable to encode VCM logout bridge cookie " + cookieName, e);
            clearVcmLogoutBridgeStateCookie(response, contextPath, secure, cookieName);
        }
    }

    public static void clearVcmLogoutBridgeStateCookies(HttpServletRequest request, HttpServletResponse response) {
        if (request == null || response == null) {
            return;
        }
        String contextPath = request.getContextPath();
        boolean secure = request.isSecure();
        clearVcmLogoutBridgeStateCookie(response, contextPath, secure, VCM_LOGOUT_BRIDGE_TOKEN_COOKIE);
        clearVcmLogoutBridgeStateCookie(response, contextPath, secure, VCM_LOGOUT_REQUEST_TOKEN_COOKIE);
        clearVcmLogoutBridgeStateCookie(response, contextPath, secure, VCM_WINDOW_ID_COOKIE);
        clearVcmLogoutBridgeStateCookie(response, contextPath, secure, VCM_LOGOUT_RELAY_TOKEN_COOKIE);
    }

    private static void clearVcmLogoutBridgeStateCookie(HttpServletResponse response, String contextPath, boolean secure, String cookieName) {
        if (response == null) {
            return;
        }
        Cookie cookie = new Cookie(cookieName, "");
        cookie.setPath(resolveCookiePath(contextPath));
        cookie.setHttpOnly(true);
        cookie.setSecure(secure);
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /**
     * No max age is set, so the browser keeps the cookie only for the browser session. The literal
     * "true" is the value hasStopOnBridgeCookie expects.
     */
    public static void setStopOnBridgeCookie(HttpServletResponse response, String contextPath, boolean secure) {
        if (response == null) {
            return;
        }
        Cookie cookie = new Cookie(STOP_ON_BRIDGE_COOKIE, "true");
        cookie.setPath(resolveCookiePath(contextPath));
        cookie.setHttpOnly(true);
        cookie.setSecure(secure);
        response.addCookie(cookie);
    }

    public static void clearStopOnBridgeCookie(HttpServletRequest request, HttpServletResponse response) {
        if (request == null || response == null) {
            return;
        }
        Cookie cookie = new Cookie(STOP_ON_BRIDGE_COOKIE, "");
        cookie.setPath(resolveCookiePath(request.getContextPath()));
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    /**
     * Context /ctx gives /ctx/logout.jsp?forceOAuth=true&stopOnBridge=true. A null context path
     * becomes empty, giving /logout.jsp with the same query.
     */
    public static String buildForcedBridgeLogoutTarget(String contextPath) {
        String resolvedContextPath = contextPath == null ? "" : contextPath;
        return resolvedContextPath + "/logout.jsp?"
                + FORCE_OAUTH_LOGOUT_PARAM + "=true&"
                + STOP_ON_BRIDGE_PARAM + "=true";
    }

    /**
     * Sets both forceOAuth and localSessionTimeout, which service turns into stopping on the
     * bridge with the opener logout skipped.
     */
    public static String buildLocalSessionTimeoutTarget(String contextPath) {
        String resolvedContextPath = contextPath == null ? "" : contextPath;
        return resolvedContextPath + "/logout.jsp?"
                + FORCE_OAUTH_LOGOUT_PARAM + "=true&"
                + LOCAL_SESSION_TIMEOUT_PARAM + "=true";
    }

    /**
     * The continue target is sanitized first and dropped when unsafe. Example: /ctx with
     * /home?tab=2 gives /ctx/logout.jsp?forceOAuth=true&continue=%2Fhome%3Ftab%3D2.
     */
    public static String buildForcedOAuthLogoutTarget(String contextPath, String continueTarget) {
        String resolvedContextPath = contextPath == null ? "" : contextPath;
        String safeContinueTarget = sanitizeContinueTarget(continueTarget);
        String logoutTarget = resolvedContextPath + "/logout.jsp?" + FORCE_OAUTH_LOGOUT_PARAM + "=true";
        if (safeContinueTarget == null) {
            return logoutTarget;
        }
        try {
            return logoutTarget + "&" + CONTINUE_PARAM + "=" + URLEncoder.encode(safeContinueTarget, "UTF-8");
        } catch (Exception e) {
            logger.warn("Unable to encode continue target for forced OAuth logout: " + safeContinueTarget, e);
            return logoutTarget;
        }
    }

    /**
     * The stored value is sanitized again on each read, so whatever was put in the session is
     * still limited to a context-relative path.
     */
    public static String resolveContinueTargetFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        Object value = session.getAttribute(OAUTH_UI_CONTINUE_TARGET_SESSION_ATTRIBUTE);
        if (!(value instanceof String)) {
            return null;
        }
        return sanitizeContinueTarget((String) value);
    }

    /**
     * Uses the session value first, then the cookie written by syncUiContinueTargetCookie; both
     * pass through sanitizeContinueTarget.
     */
    public static String resolveContinueTarget(HttpServletRequest request, HttpSession session) {
        String continueTarget = resolveContinueTargetFromSession(session);
        if (continueTarget != null) {
            return continueTarget;
        }
        return resolveContinueTargetFromCookies(request == null ? null : request.getCookies());
    }

    public static String resolveContinueTargetFromCookies(Cookie[] cookies) {
        return sanitizeContinueTarget(resolveCookieValue(cookies, OAUTH_UI_CONTINUE_TARGET_COOKIE));
    }

    /**
     * Only the query part of the link is searched, and a link that is not a valid URI returns
     * null. The decoded value is returned untrimmed: app/open?launchSource=VCM&x=1 gives VCM.
     */
    public static String resolveLaunchSourceFromDeepLink(String deepLink) {
        if (deepLink == null) {
            return null;
        }
        try {
            URI deepLinkUri = new URI(deepLink);
            return resolveQueryParameterValue(deepLinkUri.getRawQuery(), LAUNCH_SOURCE_PARAM);
        } catch (Exception e) {
            logger.debug("Unable to resolve launch source from deep link: " + deepLink, e);
            return null;
        }
    }

    /**
     * This reader and the next three follow the same pattern, each with its own parameter name.
     */
    public static String resolveVcmLogoutBridgeTokenFromDeepLink(String deepLink) {
        if (deepLink == null) {
            return null;
        }
        try {
            URI deepLinkUri = new URI(deepLink);
            return resolveQueryParameterValue(deepLinkUri.getRawQuery(), VCM_LOGOUT_BRIDGE_TOKEN_PARAM);
        } catch (Exception e) {
            logger.debug("Unable to resolve VCM logout bridge token from deep link: " + deepLink, e);
            return null;
        }
    }

    public static String resolveVcmLogoutRequestTokenFromDeepLink(String deepLink) {
        if (deepLink == null) {
            return null;
        }
        try {
            URI deepLinkUri = new URI(deepLink);
            return resolveQueryParameterValue(deepLinkUri.getRawQuery(), VCM_LOGOUT_REQUEST_TOKEN_PARAM);
        } catch (Exception e) {
            logger.debug("Unable to resolve VCM logout request token from deep link: " + deepLink, e);
            return null;
        }
    }

    public static String resolveVcmWindowIdFromDeepLink(String deepLink) {
        if (deepLink == null) {
            return null;
        }
        try {
            URI deepLinkUri = new URI(deepLink);
            return resolveQueryParameterValue(deepLinkUri.getRawQuery(), VCM_WINDOW_ID_PARAM);
        } catch (Exception e) {
            logger.debug("Unable to resolve VCM window id from deep link: " + deepLink, e);
            return null;
        }
    }

    public static String resolveVcmLogoutRelayTokenFromDeepLink(String deepLink) {
        if (deepLink == null) {
            return null;
        }
        try {
            URI deepLinkUri = new URI(deepLink);
            return resolveQueryParameterValue(deepLinkUri.getRawQuery(), VCM_LOGOUT_RELAY_TOKEN_PARAM);
        } catch (Exception e) {
            logger.debug("Unable to resolve VCM logout relay token from deep link: " + deepLink, e);
            return null;
        }
    }

    /**
     * Trims and ignores case, so " vcm " matches; null does not.
     */
    public static boolean isVcmLaunchSource(String launchSource) {
        return launchSource != null && LAUNCH_SOURCE_VCM.equalsIgnoreCase(launchSource.trim());
    }

    public static String buildAbsoluteLogoutCloseUrl(HttpServletRequest request) {
        return buildAbsoluteLogoutCloseUrl(request, null);
    }

    /**
     * The optional continue target is encoded into the close page query, so /home gives
     * /oauth_logout_close.jsp?continue=%2Fhome. If encoding fails, the bare close path is used.
     */
    public static String buildAbsoluteLogoutCloseUrl(HttpServletRequest request, String continueTarget) {
        String logoutClosePath = OAUTH_LOGOUT_CLOSE_PATH;
        if (continueTarget != null) {
            try {
                logoutClosePath += "?" + CONTINUE_PARAM + "=" + URLEncoder.encode(continueTarget, "UTF-8");
            } catch (Exception e) {
                logger.warn("Unable to encode continue target for logout close redirect: " + continueTarget, e);
            }
        }
        return buildAbsoluteAppUrl(request, logoutClosePath);
    }

    private static String buildAbsoluteContinueUrl(HttpServletRequest request, String continueTarget) {
        if (continueTarget == null) {
            return null;
        }
        return buildAbsoluteAppUrl(request, continueTarget);
    }

    /**
     * Each shorter overload passes false or null for the arguments it lacks and ends in the
     * eight-argument form.
     */
    public static String buildOAuthLogoutBridgeUrl(HttpServletRequest request, String oauthAgentBaseUrl, String idTokenHint) {
        return buildOAuthLogoutBridgeUrl(request, oauthAgentBaseUrl, idTokenHint, false, false);
    }

    public static String buildOAuthLogoutBridgeUrl(HttpServletRequest request, String oauthAgentBaseUrl, String idTokenHint, boolean stopOnBridge) {
        return buildOAuthLogoutBridgeUrl(request, oauthAgentBaseUrl, idTokenHint, stopOnBridge, false);
    }

    public static String buildOAuthLogoutBridgeUrl(HttpServletRequest request, String oauthAgentBaseUrl, String idTokenHint, boolean stopOnBridge, boolean skipOpenerLogout) {
        return buildOAuthLogoutBridgeUrl(request, oauthAgentBaseUrl, idTokenHint, stopOnBridge, skipOpenerLogout, null);
    }

    public static String buildOAuthLogoutBridgeUrl(HttpServletRequest request, String oauthAgentBaseUrl, String idTokenHint, boolean stopOnBridge, boolean skipOpenerLogout, String vcmLogoutRequestToken) {
        return buildOAuthLogoutBridgeUrl(request, oauthAgentBaseUrl, idTokenHint, stopOnBridge, skipOpenerLogout, vcmLogoutRequestToken, null, null);
    }

    public static String buildOAuthLogoutBridgeUrl(HttpServletRequest request, String oauthAgentBaseUrl, String idTokenHint, boolean stopOnBridge, boolean skipOpenerLogout, String vcmLogoutRequestToken, String vcmWindowId, String vcmLogoutRelayToken) {
        if (request == null) {
            return null;
        }
        try {
            StringBuilder bridgeUrl = new StringBuilder();
            bridgeUrl.append(request.getContextPath()).append(OAUTH_LOGOUT_BRIDGE_PATH);
            String separator = "?";
            if (oauthAgentBaseUrl != null && !oauthAgentBaseUrl.trim().isEmpty()) {
                bridgeUrl.append(separator).append(OAUTH_AGENT_BASE_PARAM).append("=")
                        .append(URLEncoder.encode(oauthAgentBaseUrl.trim(), "UTF-8"));
                separator = "&";
            }
            if (idTokenHint != null && !idTokenHint.trim().isEmpty()) {
                bridgeUrl.append(separator).append("id_token_hint=")
                        .append(URLEncoder.encode(idTokenHint.trim(), "UTF-8"));
                separator = "&";
            }
            if (stopOnBridge) {
                bridgeUrl.append(separator).append(STOP_ON_BRIDGE_PARAM).append("=true");
                separator = "&";
            }
            if (skipOpenerLogout) {
                bridgeUrl.append(separator).append(SKIP_OPENER_LOGOUT_PARAM).append("=true");
                separator = "&";
            }
            if (vcmLogoutRequestToken != null && !vcmLogoutRequestToken.trim().isEmpty()) {
                bridgeUrl.append(separator).append(VCM_LOGOUT_REQUEST_TOKEN_PARAM).append("=")
                        .append(URLEncoder.encode(vcmLogoutRequestToken.trim(), "UTF-8"));
                separator = "&";
            }
            if (vcmWindowId != null && !vcmWindowId.trim().isEmpty()) {
                bridgeUrl.append(separator).append(VCM_WINDOW_ID_PARAM).append("=")
                        .append(URLEncoder.encode(vcmWindowId.trim(), "UTF-8"));
                separator = "&";
            }
            // This is the last parameter, so the separator is not updated after it.
            if (vcmLogoutRelayToken != null && !vcmLogoutRelayToken.trim().isEmpty()) {
                bridgeUrl.append(separator).append(VCM_LOGOUT_RELAY_TOKEN_PARAM).append("=")
                        .append(URLEncoder.encode(vcmLogoutRelayToken.trim(), "UTF-8"));
            }
            return bridgeUrl.toString();
        } catch (Exception e) {
            logger.warn("Unable to build OAuth logout bridge URL", e);
            // On an encoding failure the bare bridge path is returned, with no parameters.
            return request.getContextPath() + OAUTH_LOGOUT_BRIDGE_PATH;
        }
    }

    public static String buildOAuthLogoutBridgeContentSecurityPolicy(String oauthAgentBaseUrl) {
        StringBuilder contentSecurityPolicy = new StringBuilder(OAUTH_LOGOUT_BRIDGE_BASE_CONTENT_SECURITY_POLICY);
        String frameSourceOrigin = resolveOrigin(oauthAgentBaseUrl);
        if (frameSourceOrigin != null) {
            contentSecurityPolicy.append(' ').append(frameSourceOrigin);
        }
        contentSecurityPolicy.append(OAUTH_LOGOUT_BRIDGE_TAIL_CONTENT_SECURITY_POLICY);
        return contentSecurityPolicy.toString();
    }

    /**
     * Sends a server-side POST with the VCM bridge token to the OAuth agent. It returns quietly
     * when there is no token in the session or cookie, no configuration, or no agent origin. HTTP
     * errors and exceptions are logged, never thrown, and any opened connection is disconnected in
     * the finally block.
     */
    public void requestCrossHostVcmLogout(HttpServletRequest request, HttpSession session) {
        if (request == null) {
            return;
        }
        String bridgeToken = resolveVcmLogoutBridgeToken(request, session);
        if (bridgeToken == null) {
            return;
        }
        OAuthConfig config = OAuthConfig.getInstance();
        if (config == null) {
            return;
        }
        String oauthAgentOrigin = config.getResolvedOAuthAgentOrigin(request.getServerName());
        if (oauthAgentOrigin == null || oauthAgentOrigin.trim().length() == 0) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(oauthAgentOrigin + OAUTH_LOGOUT_REQUEST_ENDPOINT);
            conn = openConnection(url);
            if (conn instanceof HttpsURLConnection && config.isTrustAllCertificates()) {
                configureTrustAllSSL((HttpsURLConnection) conn);
            }
            // The body is built by hand as {"bridgeToken":"..."}, with backslashes and quotes in
            // the token escaped by escapeJson.
            byte[] requestBody = ("{\"bridgeToken\":\"" + escapeJson(bridgeToken) + "\"}").getBytes(StandardCharsets.UTF_8);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // The length is the UTF-8 byte count, which differs from the character count for
            // non-ASCII tokens.
            conn.setRequestProperty("Content-Length", String.valueOf(requestBody.length));
            conn.setConnectTimeout(config.getConnectionTimeout());
            conn.setReadTimeout(config.getConnectionTimeout());
            conn.setDoOutput(true);
            OutputStream os = null;
            try {
                // The output stream is closed before getResponseCode, which completes the request
                // and waits for the reply.
                os = conn.getOutputStream();
                os.write(requestBody);
                os.flush();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            int responseCode = conn.getResponseCode();
            // Any status outside 200-299 is logged together with a short preview of the body.
            if (responseCode < 200 || responseCode >= 300) {
                logger.warn("OAuth Agent logout-request endpoint returned HTTP "
                        + responseCode + " while signaling cross-host VCM logout. Response preview: "
                        + previewResponseBody(conn));
            } else {
                logger.debug("Requested VCM logout for bridge token via OAuth Agent.");
            }
        } catch (Exception e) {
            logger.warn("Unable to signal cross-host VCM logout request.", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Kept as a separate method so that subclasses can supply a different connection.
     */
    protected HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Assigns the JVM's default SSL socket factory and hostname verifier to this connection; a
     * failure is logged and the request goes on.
     */
    protected void configureTrustAllSSL(HttpsURLConnection conn) {
        try {
            conn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {
            logger.warn("Failed to configure SSL for OAuth logout request", e);
        }
    }

    /**
     * Backslashes are escaped before quotes, so the backslash added for a quote is not doubled
     * again; a"b becomes a\"b.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }

    /**
     * Reads the error stream first and falls back to the normal stream. Lines are joined without
     * separators, and reading stops once 256 or more characters are collected, so the preview can
     * exceed 256 by one line. Any failure yields an empty string.
     */
    private static String previewResponseBody(HttpURLConnection conn) {
        if (conn == null) {
            return "";
        }
        InputStream stream = null;
        BufferedReader reader = null;
        try {
            stream = conn.getErrorStream();
            if (stream == null) {
                stream = conn.getInputStream();
            }
            if (stream == null) {
                return "";
            }
            reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null && response.length() < 256) {
                response.append(line);
            }
            return response.toString();
        } catch (Exception e) {
            return "";
        } finally {
            // Closing the reader also closes the wrapped stream, so the stream is closed directly
            // only when no reader was created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            } else if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * This reader and the next three treat a missing session, a non-string value or a blank string
     * as absent, and otherwise return the trimmed value.
     */
    private static String resolveVcmLogoutRequestTokenFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        Object value = session.getAttribute(VCM_LOGOUT_REQUEST_TOKEN_SESSION_ATTRIBUTE);
        if (!(value instanceof String)) {
            return null;
        }
        String token = ((String) value).trim();
        return token.length() == 0 ? null : token;
    }

    private static String resolveVcmLogoutBridgeTokenFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        Object value = session.getAttribute(VCM_LOGOUT_BRIDGE_TOKEN_SESSION_ATTRIBUTE);
        if (!(value instanceof String)) {
            return null;
        }
        String bridgeToken = ((String) value).trim();
        return bridgeToken.length() == 0 ? null : bridgeToken;
    }

    private static String resolveVcmWindowIdFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        Object value = session.getAttribute(VCM_WINDOW_ID_SESSION_ATTRIBUTE);
        if (!(value instanceof String)) {
            return null;
        }
        String vcmWindowId = ((String) value).trim();
        return vcmWindowId.length() == 0 ? null : vcmWindowId;
    }

    private static String resolveVcmLogoutRelayTokenFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        Object value = session.getAttribute(VCM_LOGOUT_RELAY_TOKEN_SESSION_ATTRIBUTE);
        if (!(value instanceof String)) {
            return null;
        }
        String relayToken = ((String) value).trim();
        return relayToken.length() == 0 ? null : relayToken;
    }

    /**
     * These four combined resolvers prefer the session value and fall back to the cookie copy,
     * which can still be read after the session is gone.
     */
    private static String resolveVcmLogoutRequestToken(HttpServletRequest request, HttpSession session) {
        String value = resolveVcmLogoutRequestTokenFromSession(session);
        return value != null ? value : resolveBridgeStateCookie(request, VCM_LOGOUT_REQUEST_TOKEN_COOKIE);
    }

    private static String resolveVcmLogoutBridgeToken(HttpServletRequest request, HttpSession session) {
        String value = resolveVcmLogoutBridgeTokenFromSession(session);
        return value != null ? value : resolveBridgeStateCookie(request, VCM_LOGOUT_BRIDGE_TOKEN_COOKIE);
    }

    private static String resolveVcmWindowId(HttpServletRequest request, HttpSession session) {
        String value = resolveVcmWindowIdFromSession(session);
        return value != null ? value : resolveBridgeStateCookie(request, VCM_WINDOW_ID_COOKIE);
    }

    private static String resolveVcmLogoutRelayToken(HttpServletRequest request, HttpSession session) {
        String value = resolveVcmLogoutRelayTokenFromSession(session);
        return value != null ? value : resolveBridgeStateCookie(request, VCM_LOGOUT_RELAY_TOKEN_COOKIE);
    }

    private static String resolveBridgeStateCookie(HttpServletRequest request, String cookieName) {
        return resolveCookieValue(request == null ? null : request.getCookies(), cookieName);
    }

    /**
     * The first cookie with a matching name decides. If it is blank or cannot be decoded, the
     * result is null even when a later duplicate holds a value. Decoded values are trimmed, and
     * URLDecoder also turns + into a space.
     */
    private static String resolveCookieValue(Cookie[] cookies, String cookieName) {
        if (cookies == null || cookieName == null || cookieName.trim().length() == 0) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookie == null || !cookieName.equals(cookie.getName())) {
                continue;
            }
            String value = cookie.getValue();
            if (value == null || value.trim().length() == 0) {
                return null;
            }
            try {
                String decoded = URLDecoder.decode(value, "UTF-8").trim();
                return decoded.length() == 0 ? null : decoded;
            } catch (Exception e) {
                logger.debug("Unable to decode cookie " + cookieName, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Strips the context path from context-prefixed paths: with context /ctx, /ctx/home.zul
     * becomes /home.zul, while /ctxother stays because the prefix must be followed by a slash.
     * Absolute URLs, protocol-relative URLs and blanks come back trimmed but otherwise unchanged.
     */
    public static String normalizeForZkRedirect(HttpServletRequest request, String redirectTarget) {
        if (request == null || redirectTarget == null) {
            return redirectTarget;
        }
        String trimmed = redirectTarget.trim();
        if (trimmed.isEmpty() || trimmed.contains("://") || trimmed.startsWith("//")) {
            return trimmed;
        }
        String contextPath = request.getContextPath();
        if (contextPath != null && !contextPath.isEmpty() && trimmed.startsWith(contextPath + "/")) {
            return trimmed.substring(contextPath.length());
        }
        return trimmed;
    }

    public static boolean shouldUseOAuthLogoutBridge(HttpServletRequest request, String oauthAgentBaseUrl) {
        if (request == null || oauthAgentBaseUrl == null || oauthAgentBaseUrl.trim().isEmpty()) {
            return false;
        }
        try {
            URL oauthAgentUrl = new URL(oauthAgentBaseUrl.trim());
            return request.getScheme().equalsIgnoreCase(oauthAgentUrl.getProtocol())
                    && request.getServerName().equalsIgnoreCase(oauthAgentUrl.getHost())
                    && normalizePort(request.getScheme(), request.getServerPort())
                    == normalizePort(oauthAgentUrl.getProtocol(), oauthAgentUrl.getPort() > 0
                    ? oauthAgentUrl.getPort()
                    : oauthAgentUrl.getDefaultPort());
        } catch (Exception e) {
            logger.debug("Unable to determine whether OAuth logout bridge should be used", e);
            return false;
        }
    }

    /**
     * Positive ports pass through. Otherwise http gets 80 and https gets 443, and any other scheme
     * keeps the non-positive value.
     */
    private static int normalizePort(String scheme, int port) {
        if (port > 0) {
            return port;
        }
        if ("https".equalsIgnoreCase(scheme)) {
            return 443;
        }
        if ("http".equalsIgnoreCase(scheme)) {
            return 80;
        }
        return port;
    }

    private static String buildAbsoluteAppUrl(HttpServletRequest request, String appRelativePath) {
        if (request == null || appRelativePath == null) {
            return null;
        }
        try {
            int serverPort = request.getServerPort();
            if (("https".equalsIgnoreCase(request.getScheme()) && serverPort == 443)
                    || ("http".equalsIgnoreCase(request.getScheme()) && serverPort == 80)) {
                serverPort = -1;
            }
            return new URL(
                    request.getScheme(),
                    request.getServerName(),
                    serverPort,
                    request.getContextPath() + appRelativePath
            ).toExternalForm();
        } catch (MalformedURLException e) {
            logger.warn("Unable to build absolute logout redirect URL for path: " + appRelativePath, e);
            return null;
        }
    }

    /**
     * A null or blank value leaves the URL unchanged. The separator depends on whether the URL
     * already has a query: .../logout gets ?key=v, while .../logout?a=1 gets &key=v.
     */
    private static String appendQueryParameter(String url, String key, String value) {
        if (url == null || key == null || value == null || value.trim().isEmpty()) {
            return url;
        }
        try {
            String separator = url.indexOf('?') >= 0 ? "&" : "?";
            return url + separator + key + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            logger.warn("Unable to append logout query parameter: " + key, e);
            return url;
        }
    }

    private static String resolveOrigin(String absoluteUrl) {
        if (absoluteUrl == null) {
            return null;
        }
        String trimmed = absoluteUrl.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        try {
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
                return null;
            }
            int port = uri.getPort();
            if (("https".equalsIgnoreCase(scheme) && port == 443)
                    || ("http".equalsIgnoreCase(scheme) && port == 80)) {
                port = -1;
            }
            return new URI(scheme.toLowerCase(), null, host, port, null, null, null).toASCIIString();
        } catch (Exception e) {
            logger.debug("Unable to resolve origin from absolute URL: " + absoluteUrl, e);
            return null;
        }
    }

    /**
     * Stores the continue target for the close page under the path
     * contextPath/oauth_logout_close.jsp, so the browser sends it only there, for at most 300
     * seconds. The cookie is not marked HttpOnly, so scripts served under that path can read it. A
     * null target clears it instead.
     */
    public static void writeLogoutContinueCookie(HttpServletRequest request, HttpServletResponse response, String continueTarget) {
        if (continueTarget == null) {
            clearLogoutContinueCookie(request, response);
            return;
        }
        try {
            Cookie cookie = new Cookie(OAUTH_LOGOUT_CONTINUE_COOKIE, URLEncoder.encode(continueTarget, "UTF-8"));
            cookie.setPath(buildLogoutContinueCookiePath(request));
            cookie.setSecure(request != null && request.isSecure());
            cookie.setMaxAge(OAUTH_LOGOUT_CONTINUE_COOKIE_MAX_AGE_SECONDS);
            response.addCookie(cookie);
        } catch (Exception e) {
            logger.warn("Unable to encode continue target for logout cookie: " + continueTarget, e);
            clearLogoutContinueCookie(request, response);
        }
    }

    /**
     * Expiry must use the same path as writeLogoutContinueCookie, so both use the shared path
     * builder; the response must not be null.
     */
    public static void clearLogoutContinueCookie(HttpServletRequest request, HttpServletResponse response) {
        Cookie cookie = new Cookie(OAUTH_LOGOUT_CONTINUE_COOKIE, "");
        cookie.setPath(buildLogoutContinueCookiePath(request));
        cookie.setSecure(request != null && request.isSecure());
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    private static String buildLogoutContinueCookiePath(HttpServletRequest request) {
        String contextPath = request == null || request.getContextPath() == null ? "" : request.getContextPath();
        return contextPath + OAUTH_LOGOUT_CLOSE_PATH;
    }

    /**
     * A root deployment has an empty context path, and "/" is used in its place so the cookie
     * covers the whole application.
     */
    private static String resolveCookiePath(String contextPath) {
        if (contextPath == null || contextPath.trim().length() == 0) {
            return "/";
        }
        return contextPath;
    }

    /**
     * Splits on &, decodes each key and returns the decoded value of the first exact match. A key
     * without = yields an empty string, so "a&launchSource" gives "" for launchSource. A part that
     * fails to decode is skipped and the search goes on.
     */
    private static String resolveQueryParameterValue(String rawQuery, String key) {
        if (rawQuery == null || rawQuery.isEmpty() || key == null || key.isEmpty()) {
            return null;
        }
        String[] parts = rawQuery.split("&");
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            int separator = part.indexOf('=');
            String rawKey = separator >= 0 ? part.substring(0, separator) : part;
            String rawValue = separator >= 0 ? part.substring(separator + 1) : "";
            try {
                String decodedKey = URLDecoder.decode(rawKey, "UTF-8");
                if (!key.equals(decodedKey)) {
                    continue;
                }
                return URLDecoder.decode(rawValue, "UTF-8");
            } catch (Exception e) {
                logger.debug("Unable to decode query parameter while resolving " + key, e);
            }
        }
        return null;
    }

    private String getClientIP(HttpServletRequest request) {
        return AuditLogger.getClientIpAddress(request);
    }

    /**
     * Determine the audit component based on authentication type.
     *
     * @param request the HTTP request
     * @return the appropriate audit component
     */
    private AuditLogger.AuditComponent determineAuthComponent(HttpServletRequest request) {
        // An explicit auth type maps to SSO, LDAP or LOCAL. Any other or missing type falls back
        // to the OAuth check, and any exception gives LOCAL.
        try {
            // Check if user is authenticated via session
            if (request.getSession(false) != null) {
                String authType = (String) request.getSession().getAttribute("surveyor.auth.type");
                if ("oauth".equals(authType)) {
                    return AuditLogger.AuditComponent.AUTHENTICATION_SSO;
                } else if ("ldap".equals(authType)) {
                    return AuditLogger.AuditComponent.AUTHENTICATION_LDAP;
                } else if ("local".equals(authType)) {
                    return AuditLogger.AuditComponent.AUTHENTICATION_LOCAL;
                }
            }
            
            // Fallback: determine logout type based on authentication information
            if (isOAuthAuthenticated(request)) {
                return AuditLogger.AuditComponent.AUTHENTICATION_SSO;
            } else {
                return AuditLogger.AuditComponent.AUTHENTICATION_LOCAL;
            }
            
        } catch (Exception e) {
            return AuditLogger.AuditComponent.AUTHENTICATION_LOCAL;
        }
    }

    /**
     * Determine the appropriate logout messages based on authentication type.
     *
     * @param component the audit component
     * @return the logout message
     */
    private String determineLogoutMessage(AuditLogger.AuditComponent component) {
        if (component == AuditLogger.AuditComponent.AUTHENTICATION_SSO) {
            return "OAuth user logout";
        } else if (component == AuditLogger.AuditComponent.AUTHENTICATION_LDAP) {
            return "LDAP user logged out";
        } else {
            return "User logout";
        }
    }
}
