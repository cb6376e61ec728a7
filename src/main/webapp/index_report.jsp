<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The login for an archived report (ArchiveReportFilter): past the form login, on to the report. --%>
<%	String path = request.getParameter("path");
	if (path == null || !path.startsWith(request.getContextPath() + "/reports/"))
		path = request.getContextPath() + "/";
	response.sendRedirect(response.encodeRedirectURL(path)); %>
