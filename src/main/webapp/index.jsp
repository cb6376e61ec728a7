<%-- The landing page: a logged-in user (the page is behind the login) is sent on to the dashboards. --%>
<% response.sendRedirect(request.getContextPath() + "/index.zul"); %>
