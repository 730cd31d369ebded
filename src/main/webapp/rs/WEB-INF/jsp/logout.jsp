<%-- Signed out: plain page listing what the servlet hands to it. --%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><title>Signed out</title></head>
<body><h1>Signed out</h1>
<jsp:include page="/WEB-INF/jsp/request-attributes.jsp"/>
</body></html>
