<%-- View report: plain page listing what the servlet hands to it. --%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><title>View report</title></head>
<body><h1>View report</h1>
<jsp:include page="/WEB-INF/jsp/request-attributes.jsp"/>
</body></html>
