<%-- Error page that filters include: the status code and the message (a JSON object with "message") that they put
     in the request attributes javax.servlet.error.status_code and javax.servlet.error.message. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="org.apache.wink.json4j.JSONObject"%><%
    Object status = request.getAttribute("javax.servlet.error.status_code");
    Object error = request.getAttribute("javax.servlet.error.message");
    String message = error == null ? "" : error.toString();
    try {
        message = new JSONObject(message).optString("message", message);
    } catch (Exception notJson) {
        // a plain text message is shown as it is
    }
    message = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
%><!DOCTYPE html>
<html>
<head><title>Error <%= status == null ? "" : status %></title></head>
<body>
<h1>Error <%= status == null ? "" : status %></h1>
<p id="message"><%= message %></p>
</body>
</html>
