<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Performance Surveyor - Log in</title></head>
<body>
<h1>Performance Surveyor</h1>
<%	// 1 is the container's form-error page; OAuth sign-in and session checks send their own message
	String error = request.getParameter("error");
	if ("1".equals(error)) error = "The user name or password is not correct.";
	else if ("sessionExpired".equals(error)) error = "Your session has expired.";
	if (error != null) { %><p><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(error) %></p><% } %>
<form method="post" action="j_security_check">
	<p><label>User name <input type="text" name="j_username" autofocus></label></p>
	<p><label>Password <input type="password" name="j_password"></label></p>
	<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
