<%-- Report widget metadata: plain page listing what the servlet hands to it. --%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><title>Report widget metadata</title></head>
<body><h1>Report widget metadata</h1>
<jsp:include page="/WEB-INF/jsp/request-attributes.jsp"/>
</body></html>
