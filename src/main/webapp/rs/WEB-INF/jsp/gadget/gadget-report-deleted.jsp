<%-- The report of this widget was deleted: plain page listing what the servlet hands to it. --%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><title>The report of this widget was deleted</title></head>
<body><h1>The report of this widget was deleted</h1>
<jsp:include page="/WEB-INF/jsp/request-attributes.jsp"/>
</body></html>
