<%@ page contentType="text/html; charset=UTF-8" import="com.sl.surveyor.servlets.LogoutServlet" %>
<%-- Where the sign-in service returns after its logout (LogoutServlet.buildAbsoluteLogoutCloseUrl). The
     continue target comes as a parameter or in the logout-continue cookie; logout.jsp checks it, clears
     the cookie and goes there. --%>
<%	String target = request.getParameter(LogoutServlet.CONTINUE_PARAM);
	if (target == null && request.getCookies() != null)
		for (Cookie c : request.getCookies())
			if (LogoutServlet.OAUTH_LOGOUT_CONTINUE_COOKIE.equals(c.getName()))
				target = java.net.URLDecoder.decode(c.getValue(), "UTF-8");
	if (target != null && target.trim().length() > 0) {
		response.sendRedirect(request.getContextPath() + "/logout.jsp?" + LogoutServlet.CONTINUE_PARAM + "="
				+ java.net.URLEncoder.encode(target.trim(), "UTF-8"));
		return;
	} %>
<!DOCTYPE html>
<html>
<head><title>Performance Surveyor - Signed out</title></head>
<body>
<h1>Performance Surveyor</h1>
<p>You have been signed out. You may close this window.</p>
<p><a href="<%= request.getContextPath() %>/">Sign in again</a></p>
</body>
</html>
