/*
 * Completes an authorization-code login that uses PKCE. doGet checks the error and code
 * parameters, then compares the returned state with the saved one and reads the code verifier and
 * deep link from the existing HTTP session, removing those three attributes before any token
 * request. exchangeCodeForToken posts the code, redirect URI, client credentials and verifier to
 * the configured token endpoint and parses the JSON reply into an OAuthTokenResponse. The tokens
 * and several launch and logout values derived from the deep link are stored as session
 * attributes, then request.login runs while OAuthRequestContext holds the request. On success the
 * auth-type cookie is set and the browser goes to the cleaned deep link, while every failure path
 * redirects to login.jsp with a URL-encoded message.
 */
package com.sl.surveyor.servlets;

import com.sl.security.OAuthConfig;
import com.sl.security.OAuthRequestContext;
import com.sl.security.OAuthSharedSession;
import com.sl.surveyor.filters.OAuthAutoLoginFilter;
import com.sl.surveyor.security.SurveyorAuthRoutingCookie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * OAuth 2.0 Callback Servlet (Authorization Code Flow)
 * 
 * Handles the OAuth callback from the authorization server after user authentication.
 * Flow:
 * 1. User is redirected back from the authorization server with an authorization code
 * 2. This servlet receives the callback with authorization code and validates the state
 * 3. Exchanges authorization code for access token via POST to token endpoint
 * 4. Establishes JAAS authentication session with the access token
 * 5. Redirects user to the deep link or main application page
 */
public class OAuthCallbackServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(OAuthCallbackServlet.class);

    /**
     * Session keys read here for the expected state, the PKCE verifier and the post-login target;
     * clearAuthorizationState removes all three together.
     */
    private static final String SESSION_STATE = "oauth.auth.state";
    private static final String SESSION_CODE_VERIFIER = "oauth.auth.codeVerifier";
    private static final String SESSION_DEEP_LINK = "oauth.auth.deepLink";
    /**
     * Fallback target when the saved deep link is missing, blank or does not begin with '/', so
     * only values beginning with '/' are appended to the context path.
     */
    private static final String DEFAULT_DEEP_LINK = "/index.zul";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        logger.info("OAuth callback received");

        // Extract authorization code from callback parameters
        String code = request.getParameter("code");
        String state = request.getParameter("state");
        String error = request.getParameter("error");
        String errorDescription = request.getParameter("error_description");

        // Check for errors from the authorization server
        if (error != null) {
            // An error parameter takes precedence over any code that is also present; only the
            // error value goes into the redirect message, and errorDescription is only logged.
            logger.error("OAuth authorization failed: " + error + " - " + errorDescription);
            response.sendRedirect(request.getContextPath() +
                "/login.jsp?error=" + java.net.URLEncoder.encode("OAuth authorization failed: " + error, "UTF-8"));
            return;
        }

        // Validate authorization code is present
        if (code == null || code.trim().isEmpty()) {
            // A code made only of whitespace is treated the same as a missing one.
            logger.error("OAuth callback missing authorization code");
            response.sendRedirect(request.getContextPath() +
                "/login.jsp?error=" + java.net.URLEncoder.encode("Authorization code missing", "UTF-8"));
            return;
        }

        logger.info("Authorization code received");

        try {
            // getSession(false) does not create a session, because a fresh one could hold no saved
            // state or verifier, so the callback is refused instead.
            HttpSession session = request.getSession(false);
            if (session == null) {
                logger.error("OAuth callback received without an active session");
                response.sendRedirect(request.getContextPath() +
                    "/login.jsp?error=" + java.net.URLEncoder.encode("Session expired during OAuth login", "UTF-8"));
                return;
            }

            String expectedState = (String) session.getAttribute(SESSION_STATE);
            String codeVerifier = (String) session.getAttribute(SESSION_CODE_VERIFIER);
            String deepLink = (String) session.getAttribute(SESSION_DEEP_LINK);

            // The received state must be non-blank and equal the saved value exactly, and a
            // non-blank verifier must exist. The saved attributes are cleared on failure too, so
            // the same saved state cannot be matched by a later callback.
            if (!isValidCallbackState(state, expectedState) || codeVerifier == null || codeVerifier.trim().isEmpty()) {
                logger.error("OAuth callback state validation failed");
                clearAuthorizationState(session);
                response.sendRedirect(request.getContextPath() +
                    "/login.jsp?error=" + java.net.URLEncoder.encode("Invalid OAuth callback state", "UTF-8"));
                return;
            }

            // Clearing before the token request makes state and verifier single-use: a repeated
            // callback with the same parameters finds nothing saved and fails validation. The deep
            // link was already copied into a local.
            clearAuthorizationState(session);

            // A null result means blank client credentials, a non-200 reply or unparseable JSON;
            // network IOExceptions and cast failures propagate to the outer catch instead.
            OAuthTokenResponse tokenResponse = exchangeCodeForToken(code, codeVerifier, request);
            if (tokenResponse == null || tokenResponse.getAccessToken() == null) {
                logger.error("Token exchange failed - no access token received");
                response.sendRedirect(request.getContextPath() +
                    "/login.jsp?error=" + java.net.URLEncoder.encode("Failed to obtain access token", "UTF-8"));
                return;
            }

            logger.info("Access token received successfully");

            // Runs before the token attributes below are written, so whatever it removes cannot
            // include the values stored in this request.
            OAuthSharedSession.clear(session);

            session.setAttribute("oauth.access_token", tokenResponse.getAccessToken());
            // Optional tokens are removed when absent so a value left by an earlier login in the
            // same session does not survive into this one.
            if (tokenResponse.getIdToken() != null && !tokenResponse.getIdToken().trim().isEmpty()) {
                session.setAttribute("oauth.id_token", tokenResponse.getIdToken());
            } else {
                session.removeAttribute("oauth.id_token");
                logger.warn("OAuth token response did not include id_token; logout redirect may fall back to auth server default");
            }
            session.setAttribute("oauth.token_type", tokenResponse.getTokenType());
            // Stored as a boxed Integer; exchangeCodeForToken puts 300 here when the reply has no
            // numeric expires_in.
            session.setAttribute("oauth.expires_in", tokenResponse.getExpiresIn());
            session.setAttribute("oauth.scope", tokenResponse.getScope());
            if (tokenResponse.getRefreshToken() != null && !tokenResponse.getRefreshToken().trim().isEmpty()) {
                session.setAttribute("oauth.refresh_token", tokenResponse.getRefreshToken());
            } else {
                session.removeAttribute("oauth.refresh_token");
                logger.warn("OAuth token response did not include refresh_token; token refresh fallback may not be available");
            }
            session.setAttribute("oauth.loginTime", System.currentTimeMillis());
            session.setAttribute("surveyor.auth.type", "oauth");

            // Each value LogoutServlet derives from the deep link is stored only when non-blank
            // and removed otherwise, so none is carried over from a previous login in this
            // session.
            String launchSource = LogoutServlet.resolveLaunchSourceFromDeepLink(deepLink);
            if (launchSource != null && launchSource.trim().length() > 0) {
                session.setAttribute("oauth.launchSource", launchSource);
            } else {
                session.removeAttribute("oauth.launchSource");
            }

            String vcmLogoutBridgeToken = LogoutServlet.resolveVcmLogoutBridgeTokenFromDeepLink(deepLink);
            if (vcmLogoutBridgeToken != null && vcmLogoutBridgeToken.trim().length() > 0) {
                session.setAttribute("oauth.vcmLogoutBridgeToken", vcmLogoutBridgeToken);
            } else {
                session.removeAttribute("oauth.vcmLogoutBridgeToken");
            }

            String vcmLogoutRequestToken = LogoutServlet.resolveVcmLogoutRequestTokenFromDeepLink(deepLink);
            if (vcmLogoutRequestToken != null && vcmLogoutRequestToken.trim().length() > 0) {
                session.setAttribute("oauth.vcmLogoutRequestToken", vcmLogoutRequestToken);
            } else {
                session.removeAttribute("oauth.vcmLogoutRequestToken");
            }

            String vcmWindowId = LogoutServlet.resolveVcmWindowIdFromDeepLink(deepLink);
            if (vcmWindowId != null && vcmWindowId.trim().length() > 0) {
                session.setAttribute("oauth.vcmWindowId", vcmWindowId);
            } else {
                session.removeAttribute("oauth.vcmWindowId");
            }

            String vcmLogoutRelayToken = LogoutServlet.resolveVcmLogoutRelayTokenFromDeepLink(deepLink);
            if (vcmLogoutRelayToken != null && vcmLogoutRelayToken.trim().length() > 0) {
                session.setAttribute("oauth.vcmLogoutRelayToken", vcmLogoutRelayToken);
            } else {
                session.removeAttribute("oauth.vcmLogoutRelayToken");
            }

            // This flag depends on the launch source alone, whether or not any vcm token was
            // found.
            if (LogoutServlet.isVcmLaunchSource(launchSource)) {
                session.setAttribute("oauth.stopOnLogoutBridge", Boolean.TRUE);
            } else {
                session.removeAttribute("oauth.stopOnLogoutBridge");
            }

            session.setAttribute("oauth.justLoggedIn", Boolean.TRUE);

            // Holds the request for code running on this thread during request.login; removing it
            // in finally keeps it from lingering on the thread after this call, even when login
            // throws.
            OAuthRequestContext.OAUTH_REQUEST_CONTEXT.set(request);
            boolean jaasAuthenticated = false;
            try {
                logger.info("Calling request.login('oauth', 'oauth') to trigger JAAS authentication...");
                // The credentials are constant; success is judged by whether a principal exists
                // afterwards, so an exception thrown after a principal was set still counts as
                // authenticated.
                request.login("oauth", "oauth");
                jaasAuthenticated = request.getUserPrincipal() != null;
            } catch (ServletException e) {
                logger.error("JAAS login exception: " + e.getMessage(), e);
                jaasAuthenticated = request.getUserPrincipal() != null;
            } finally {
                OAuthRequestContext.OAUTH_REQUEST_CONTEXT.remove();
            }

            if (!jaasAuthenticated) {
                logger.error("OAuth callback did not establish an authenticated principal");
                // A failed login removes the OAuth session attributes through the filter's helper
                // before redirecting, so the tokens just stored do not remain.
                OAuthAutoLoginFilter.clearOAuthSessionAttributes(session);
                response.sendRedirect(request.getContextPath() +
                    "/login.jsp?error=" + java.net.URLEncoder.encode("Surveyor authentication failed after OAuth callback", "UTF-8"));
                return;
            }

            // The shared launch flag is reset first and set again only for a vcm launch source
            // that also carried a non-blank bridge token.
            session.removeAttribute("oauth.shared.launchAuthenticated");
            if (LogoutServlet.isVcmLaunchSource(launchSource) && vcmLogoutBridgeToken != null && !vcmLogoutBridgeToken.trim().isEmpty()) {
                session.setAttribute("oauth.shared.launchAuthenticated", Boolean.TRUE);
            }

            SurveyorAuthRoutingCookie.setAuthTypeCookie(
                response, request.getContextPath(), request.isSecure(), "oauth");

            // A deep link that does not begin with '/' (for example a full URL) is replaced by
            // DEFAULT_DEEP_LINK, since the redirect is built as context path plus this value.
            if (deepLink == null || deepLink.trim().isEmpty() || !deepLink.startsWith("/")) {
                deepLink = DEFAULT_DEEP_LINK;
            }
            // The bridge, request and relay tokens and the window id were already copied into the
            // session above, and are stripped from the URL sent back to the browser.
            String redirectDeepLink = sanitizeDeepLinkForClientRedirect(deepLink);
            logger.info("Redirecting to deep link: " + redirectDeepLink);
            response.sendRedirect(request.getContextPath() + redirectDeepLink);

        } catch (Exception e) {
            // Any unexpected exception, including network errors from the token call, clears the
            // saved authorization attributes when a session exists and redirects with a generic
            // message.
            logger.error("OAuth callback processing failed: " + e.getMessage(), e);
            clearAuthorizationState(request.getSession(false));
            response.sendRedirect(request.getContextPath() +
                "/login.jsp?error=" + java.net.URLEncoder.encode("OAuth authentication failed", "UTF-8"));
        }
    }

    /**
     * Exchange authorization code for access token via POST request to token endpoint.
     * This is a server-to-server call (confidential client).
     * 
     * @param code The authorization code received from the authorization server
     * @param codeVerifier The PKCE code verifier stored in the session
     * @param request The HTTP request (used to construct redirect_uri)
     * @return OAuthTokenResponse containing access token and metadata, or null if exchange fails
     * @throws IOException if network errors occur
     */
    private OAuthTokenResponse exchangeCodeForToken(String code, String codeVerifier, HttpServletRequest request)
            throws IOException {

        OAuthConfig config = OAuthConfig.getInstance();

        // Construct the redirect URI - must match what was sent in authorization request
        String redirectUri = request.getScheme() + "://" +
                           request.getServerName() +
                           (request.getServerPort() != 80 && request.getServerPort() != 443 ?
                            ":" + request.getServerPort() : "") +
                           request.getContextPath() +
                           "/oauth2/callback";

        String tokenUrl = config.getTokenUrl(request.getServerName());
        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();

        // Validate we have client credentials
        if (clientId == null || clientId.trim().isEmpty() ||
            clientSecret == null || clientSecret.trim().isEmpty()) {
            logger.error("OAuth client credentials are not configured");
            return null; // Cannot perform token exchange without credentials
        }

        logger.info("Token exchange: POST " + tokenUrl);
        logger.info("Redirect URI: " + redirectUri);

        // Build POST data for token exchange
        // Using authorization_code grant type for this exchange
        String postData = "grant_type=authorization_code" +
                        "&code=" + URLEncoder.encode(code, "UTF-8") +
                        "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") +
                        "&client_id=" + URLEncoder.encode(clientId, "UTF-8") +
                        "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") +
                        "&code_verifier=" + URLEncoder.encode(codeVerifier, "UTF-8");

        logger.debug("Token exchange payload prepared");

        // URL encoding leaves only ASCII, so this byte count also equals the string's length and
        // matches the Content-Length header below.
        byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

        // Create POST connection to token endpoint
        URL url = new URL(tokenUrl);
        // openConnection is protected so a subclass can supply a different connection for this
        // URL.
        HttpURLConnection conn = openConnection(url);

        // Configure SSL for token exchange - use the platform trust store for certificate validation
        if (conn instanceof javax.net.ssl.HttpsURLConnection && config.isTrustAllCertificates()) {
            javax.net.ssl.HttpsURLConnection httpsConn = (javax.net.ssl.HttpsURLConnection) conn;
            configureTrustAllSSL(httpsConn);
        }

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        // The same configured value bounds both the connect and each read.
        conn.setConnectTimeout(config.getConnectionTimeout());
        conn.setReadTimeout(config.getConnectionTimeout());
        conn.setDoOutput(true);

        // Write POST data to the connection
        try (OutputStream os = conn.getOutputStream()) {
            os.write(postDataBytes);
            os.flush();
        }

        // getResponseCode sends the request body written above and waits for the reply status.
        int responseCode = conn.getResponseCode();
        logger.debug("Token endpoint response code: " + responseCode);

        // Any status other than 200, including other 2xx codes, returns null. If the error stream
        // is null, the reader constructor throws and the catch logs only the status code.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            // Log error response
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                StringBuilder errorResponse = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    errorResponse.append(line);
                }
                logger.error("Token exchange failed: HTTP " + responseCode +
                           " - " + errorResponse.toString());
            } catch (Exception e) {
                logger.error("Token exchange failed: HTTP " + responseCode);
            }
            return null;
        }

        // Parse successful response
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {

            // Lines are joined without separators, which does not change the JSON because line
            // breaks are only whitespace there.
            StringBuilder responseBody = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                responseBody.append(line);
            }

            // Parse JSON response using JSONParser
            try {
                JSONParser parser = new JSONParser();
                // A top-level value that is not an object, or a non-string access_token or other
                // text field, throws ClassCastException, which is not caught here and reaches
                // doGet's outer catch.
                JSONObject json = (JSONObject) parser.parse(responseBody.toString());

                OAuthTokenResponse tokenResponse = new OAuthTokenResponse();
                tokenResponse.setAccessToken((String) json.get("access_token"));
                tokenResponse.setIdToken((String) json.get("id_token"));
                tokenResponse.setTokenType((String) json.get("token_type"));

                // Handle expires_in which might be stored as Long or Integer
                Number expiresIn = json.get("expires_in") instanceof Number
                        ? (Number) json.get("expires_in") : null;
                tokenResponse.setExpiresIn(expiresIn != null ? expiresIn.intValue() : 300);

                tokenResponse.setScope((String) json.get("scope"));
                tokenResponse.setRefreshToken((String) json.get("refresh_token"));

                return tokenResponse;
            } catch (ParseException e) {
                logger.error("Failed to parse token response JSON: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Removes the VCM logout bridge query parameters from a deep link before it is sent
     * to the client, keeping the remaining query and any fragment.
     */
    static String sanitizeDeepLinkForClientRedirect(String deepLink) {
        // Null or blank input is returned unchanged.
        if (deepLink == null || deepLink.trim().isEmpty()) {
            return deepLink;
        }

        // The fragment is split off first so a '?' inside it is not taken as the query start and
        // it is reattached verbatim at the end.
        int fragmentIndex = deepLink.indexOf('#');
        String fragment = "";
        String pathAndQuery = deepLink;
        if (fragmentIndex >= 0) {
            fragment = deepLink.substring(fragmentIndex);
            pathAndQuery = deepLink.substring(0, fragmentIndex);
        }

        int queryIndex = pathAndQuery.indexOf('?');
        if (queryIndex < 0) {
            return pathAndQuery + fragment;
        }

        String path = pathAndQuery.substring(0, queryIndex);
        String query = pathAndQuery.substring(queryIndex + 1);
        if (query.length() == 0) {
            return path + fragment;
        }

        // Example: /a.zul?x=1&vcmWindowId=7&&y#top becomes /a.zul?x=1&y#top, since the vcm key is
        // dropped, the empty part from the doubled '&' is skipped and a part without '=' is used
        // whole as its key.
        String[] queryParts = query.split("&");
        StringBuilder sanitizedQuery = new StringBuilder();
        for (int i = 0; i < queryParts.length; i++) {
            String queryPart = queryParts[i];
            if (queryPart == null || queryPart.length() == 0) {
                continue;
            }

            String key = queryPart;
            int equalsIndex = queryPart.indexOf('=');
            if (equalsIndex >= 0) {
                key = queryPart.substring(0, equalsIndex);
            }

            // Keys are compared exactly and case-sensitively on the raw, still-encoded text, so an
            // encoded or differently cased name is kept.
            if ("vcmLogoutBridgeToken".equals(key)
                    || "vcmLogoutRequestToken".equals(key)
                    || "vcmWindowId".equals(key)
                    || "vcmLogoutRelayToken".equals(key)) {
                continue;
            }

            if (sanitizedQuery.length() > 0) {
                sanitizedQuery.append('&');
            }
            sanitizedQuery.append(queryPart);
        }

        // If every part was removed, the '?' is dropped as well.
        if (sanitizedQuery.length() == 0) {
            return path + fragment;
        }
        return path + "?" + sanitizedQuery.toString() + fragment;
    }

    /**
     * Returns the connection unopened; a URL whose scheme does not produce an HttpURLConnection,
     * such as file:, throws ClassCastException here.
     */
    protected HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * The match is exact and case-sensitive; a received state made only of whitespace is rejected
     * even if the saved value is identical.
     */
    private boolean isValidCallbackState(String receivedState, String expectedState) {
        return receivedState != null && expectedState != null &&
            !receivedState.trim().isEmpty() && receivedState.equals(expectedState);
    }

    /**
     * Null-tolerant so doGet's outer catch can call it with getSession(false), which may return
     * null.
     */
    private void clearAuthorizationState(HttpSession session) {
        if (session == null) {
            return;
        }
        session.removeAttribute(SESSION_STATE);
        session.removeAttribute(SESSION_CODE_VERIFIER);
        session.removeAttribute(SESSION_DEEP_LINK);
    }

    /**
     * Helper class to hold OAuth token response data from token endpoint.
     * Contains the access token and metadata returned by the token endpoint.
     */
    private static class OAuthTokenResponse {
        private String accessToken;
        private String idToken;
        private String tokenType;
        /**
         * Seconds, as the token endpoint sends expires_in; exchangeCodeForToken sets 300 when the
         * reply lacks a number.
         */
        private int expiresIn;
        private String scope;
        private String refreshToken;

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getIdToken() {
            return idToken;
        }

        public void setIdToken(String idToken) {
            this.idToken = idToken;
        }

        public String getTokenType() {
            return tokenType;
        }

        public void setTokenType(String tokenType) {
            this.tokenType = tokenType;
        }

        public int getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(int expiresIn) {
            this.expiresIn = expiresIn;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }

    /**
     * Configure SSL certificate validation for the token exchange.
     * This installs the platform's default TrustManagers for HTTPS connections;
     * host names are checked by the connection's default HostnameVerifier.
     */
    private void configureTrustAllSSL(javax.net.ssl.HttpsURLConnection conn) {
        try {
            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(
                    javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store; no key managers
            // are passed below, so no client certificate is offered.
            tmf.init((java.security.KeyStore) null);

            javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
            conn.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            // On failure only a warning is logged and the connection keeps its existing socket
            // factory, so the token request still proceeds.
            logger.warn("Failed to configure SSL trust: " + e.getMessage());
        }
    }
}
