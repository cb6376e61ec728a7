<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Performance Surveyor</title></head>
<body>
<h1>Performance Surveyor</h1>
<p>Logged in as <%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getRemoteUser()) %>.</p>
<p><a href="logout.jsp">Log out</a></p>
</body>
</html>
