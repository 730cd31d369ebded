<%-- Query builder: plain page listing what the servlet hands to it. --%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><title>Query builder</title></head>
<body><h1>Query builder</h1>
<jsp:include page="/WEB-INF/jsp/request-attributes.jsp"/>
</body></html>
