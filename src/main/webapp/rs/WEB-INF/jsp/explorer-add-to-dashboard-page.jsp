<%-- Add to dashboard: plain page listing what the servlet hands to it. --%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><title>Add to dashboard</title></head>
<body><h1>Add to dashboard</h1>
<jsp:include page="/WEB-INF/jsp/request-attributes.jsp"/>
</body></html>
