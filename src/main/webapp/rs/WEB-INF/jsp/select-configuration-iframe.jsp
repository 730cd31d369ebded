<%-- Select a configuration: plain page listing what the servlet hands to it. --%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><title>Select a configuration</title></head>
<body><h1>Select a configuration</h1>
<jsp:include page="/WEB-INF/jsp/request-attributes.jsp"/>
</body></html>
