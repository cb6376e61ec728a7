<%@ page contentType="text/html; charset=UTF-8" import="com.sl.surveyor.servlets.LogoutServlet" %>
<%-- The OAuth logout bridge (LogoutServlet.buildOAuthLogoutBridgeUrl): the local session is over; the
     sign-in agent is shown the logout in a frame, and the flow stops here. --%>
<%	String agent = request.getParameter(LogoutServlet.OAUTH_AGENT_BASE_PARAM);
	response.setHeader("Content-Security-Policy", LogoutServlet.buildOAuthLogoutBridgeContentSecurityPolicy(agent));
	String hint = request.getParameter("id_token_hint"); %>
<!DOCTYPE html>
<html>
<head><title>Performance Surveyor - Signed out</title></head>
<body>
<h1>Performance Surveyor</h1>
<p>You have been signed out.</p>
<p><a href="<%= request.getContextPath() %>/">Sign in again</a></p>
<% if (agent != null && agent.trim().length() > 0) { %>
<iframe title="sign-out" hidden src="<%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(agent.trim()
		+ (hint == null ? "" : (agent.contains("?") ? "&" : "?") + "id_token_hint=" + java.net.URLEncoder.encode(hint, "UTF-8"))) %>"></iframe>
<% } %>
</body>
</html>
