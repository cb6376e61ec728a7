<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Performance Surveyor - Log in</title></head>
<body>
<h1>Performance Surveyor</h1>
<% if (request.getParameter("error") != null) { %><p>The user name or password is not correct.</p><% } %>
<form method="post" action="j_security_check">
	<p><label>User name <input type="text" name="j_username" autofocus></label></p>
	<p><label>Password <input type="password" name="j_password"></label></p>
	<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
