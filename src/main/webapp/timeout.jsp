<%@ page contentType="text/html; charset=UTF-8" import="com.sl.surveyor.security.TimeoutPageOAuthRouting" %>
<%-- Where ZK (zk.xml timeout-uri) and the container's form login (error 408) send an expired session. --%>
<%	TimeoutPageOAuthRouting.Decision decision =
		TimeoutPageOAuthRouting.resolve(request.getContextPath(), request.getCookies(), "OAUTHAGENT-CSRF"); %>
<!DOCTYPE html>
<html>
<head><title>Performance Surveyor - Session expired</title></head>
<body>
<h1>Performance Surveyor</h1>
<p>Your session has expired.</p>
<form method="post" action="<%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(decision.getFormActionUrl(null)) %>">
	<p><input type="submit" value="Start Again"></p>
</form>
</body>
</html>
