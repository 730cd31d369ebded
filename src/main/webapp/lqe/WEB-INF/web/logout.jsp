<%-- Logout page of the JTS authentication: the browser calls the JTS logout service (request attribute logoutUrl),
     which ends its session there, and then goes on to the application. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%
    Object url = request.getAttribute("logoutUrl");
    String logoutUrl = url == null ? "" : url.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    String web = (request.getContextPath() + "/web").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
%><!DOCTYPE html>
<html>
<head><title>Logout</title></head>
<body>
<iframe src="<%= logoutUrl %>" style="display:none" onload="window.location.href='<%= web %>'"></iframe>
<p><a href="<%= web %>">Continue</a></p>
</body>
</html>
