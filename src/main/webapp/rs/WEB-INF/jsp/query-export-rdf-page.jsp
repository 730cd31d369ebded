<%-- Export as RDF: plain page listing what the servlet hands to it. --%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><title>Export as RDF</title></head>
<body><h1>Export as RDF</h1>
<jsp:include page="/WEB-INF/jsp/request-attributes.jsp"/>
</body></html>
