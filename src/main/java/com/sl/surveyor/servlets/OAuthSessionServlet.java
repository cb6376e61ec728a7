/*
 * Reports the shared OAuth session state as JSON for an authenticated, linked session, with GET
 * acting as a status poll and POST as a user-activity report. serve answers 401 when the principal
 * or link is missing, checks a CSRF header and Sec-Fetch-Site on POST, then, while holding the
 * HTTP session's lock, asks OAuthTokenRefresher for the session status and, for throttled activity
 * reports, for a shared-session check. Transient errors become a logout only after persisting 60
 * seconds, and any other non-error result touches the linked ZK session and named desktops and
 * returns OAuthSharedSession.snapshot.
 */
package com.sl.surveyor.servlets;

import com.sl.security.OAuthSharedSession;
import com.sl.security.OAuthTokenRefresher;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONObject;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.http.WebManager;
import org.zkoss.zk.ui.sys.DesktopCache;
import org.zkoss.zk.ui.sys.SessionCtrl;
import org.zkoss.zk.ui.sys.SessionsCtrl;

public class OAuthSessionServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Millisecond timestamps kept in the session: the last ACTIVE activity check, and the start of
     * the current run of transient errors.
     */
    private static final String LAST_ACTIVITY = "oauth.shared.lastActivityRequest";
    private static final String FIRST_FAILURE = "oauth.shared.firstFailure";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        serve(request, response, false);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        serve(request, response, true);
    }

    /**
     * Protected so a subclass can supply its own refresher; a new instance is created for each
     * request.
     */
    protected OAuthTokenRefresher refresher() {
        return new OAuthTokenRefresher();
    }

    private void serve(HttpServletRequest request, HttpServletResponse response, boolean activity) throws IOException {
        response.setHeader("Cache-Control", "no-store");
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        HttpSession session = request.getSession(false);
        // Both an authenticated principal and a linked session are required; when no session
        // exists, isLinked receives null.
        if (request.getUserPrincipal() == null || !OAuthSharedSession.isLinked(session)) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().write("{\"code\":\"session_expired\"}");
            return;
        }
        // Only POST checks the X-Surveyor-Activity header against the session's CSRF value and
        // refuses requests marked cross-site; a missing Sec-Fetch-Site header passes. The 403
        // carries no body.
        if (activity && (!OAuthSharedSession.validCsrf(session, request.getHeader("X-Surveyor-Activity"))
                || "cross-site".equals(request.getHeader("Sec-Fetch-Site")))) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Locking on the HTTP session serializes concurrent requests from the same session, so the
        // throttle and failure timestamps are read and updated together.
        synchronized (session) {
            OAuthTokenRefresher client = refresher();
            OAuthTokenRefresher.SessionStatusCheckResult result = client.checkSessionStatus(request);
            if (result == OAuthTokenRefresher.SessionStatusCheckResult.ACTIVE && activity) {
                Map<String, Object> state = OAuthSharedSession.snapshot(session);
                // A quarter of the idle timeout, clamped to 100..30000 ms: a 60-second timeout
                // gives 60 * 250 = 15000 ms, while 600 seconds gives 150000, capped to 30000.
                long interval = Math.max(100L, Math.min(30_000L,
                        (long) (((Number) state.get("idleTimeoutSeconds")).doubleValue() * 250D)));
                Object previous = session.getAttribute(LAST_ACTIVITY);
                long now = System.currentTimeMillis();
                // With no stored timestamp the check always runs; the timestamp advances only on
                // ACTIVE, so a failed check is retried on the next report.
                if (!(previous instanceof Number) || now - ((Number) previous).longValue() >= interval) {
                    result = client.checkSharedSession(request, true);
                    if (result == OAuthTokenRefresher.SessionStatusCheckResult.ACTIVE) {
                        session.setAttribute(LAST_ACTIVITY, now);
                    }
                }
            }
            // The first TRANSIENT_ERROR records its time and still answers 503; once errors have
            // persisted 60000 ms from that first one, the result turns into LOGGED_OUT. Only an
            // ACTIVE result resets the window.
            if (result == OAuthTokenRefresher.SessionStatusCheckResult.TRANSIENT_ERROR) {
                Object failed = session.getAttribute(FIRST_FAILURE);
                long now = System.currentTimeMillis();
                if (!(failed instanceof Number)) {
                    session.setAttribute(FIRST_FAILURE, now);
                } else if (now - ((Number) failed).longValue() >= 60_000L) {
                    result = OAuthTokenRefresher.SessionStatusCheckResult.LOGGED_OUT;
                }
            } else if (result == OAuthTokenRefresher.SessionStatusCheckResult.ACTIVE) {
                session.removeAttribute(FIRST_FAILURE);
            }
            if (result == OAuthTokenRefresher.SessionStatusCheckResult.LOGGED_OUT) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.getWriter().write("{\"code\":\"session_expired\"}");
            } else if (result == OAuthTokenRefresher.SessionStatusCheckResult.TRANSIENT_ERROR) {
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                response.getWriter().write("{\"code\":\"session_unavailable\"}");
            } else {
                // Reached for every result other than LOGGED_OUT and TRANSIENT_ERROR.
                preserveLinkedZkSession(request);
                response.getWriter().write(JSONObject.toJSONString(OAuthSharedSession.snapshot(session)));
            }
        }
    }

    public static void preserveLinkedZkSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        // Each missing piece, whether an unlinked session, no servlet context or no ZK WebApp,
        // ends the method without touching anything.
        if (!OAuthSharedSession.isLinked(session)) {
            return;
        }
        if (request.getServletContext() == null) {
            return;
        }
        WebApp app = WebManager.getWebAppIfAny(request.getServletContext());
        if (app == null) {
            return;
        }
        Session zkSession = SessionsCtrl.getSession(app, session);
        preserveZkDesktop(zkSession, request.getHeader("X-Surveyor-Desktop"));
    }

    static void preserveZkDesktop(Session zkSession, String desktopIds) {
        // A null or non-SessionCtrl session is skipped by this instanceof check.
        if (zkSession instanceof SessionCtrl) {
            SessionCtrl control = (SessionCtrl) zkSession;
            control.notifyClientRequest(true);
            DesktopCache desktops = control.getDesktopCache();
            // The header is ignored beyond 1024 characters and at most the first 16
            // comma-separated ids are looked up; ids are not trimmed, so "a, b" looks up " b". The
            // returned desktops are not used.
            if (desktops != null && desktopIds != null && desktopIds.length() <= 1024) {
                String[] ids = desktopIds.split(",");
                for (int i = 0; i < Math.min(ids.length, 16); i++) {
                    desktops.getDesktopIfAny(ids[i]);
                }
            }
        }
    }
}
