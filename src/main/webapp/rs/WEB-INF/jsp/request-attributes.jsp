<%-- The request attributes the servlet handed to the page, as a plain HTML table (included by every page). --%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*" %><%!
    private static String esc(Object o) {
        if (o == null) {
            return "";
        }
        String s;
        Object members = property(o, "getMembers");
        if (members instanceof Object[]) {
            StringBuilder list = new StringBuilder();
            for (Object member : (Object[]) members) {
                list.append(list.length() == 0 ? "" : "; ").append(property(member, "getIndex")).append(": ").append(property(member, "getTitle"));
            }
            s = list.toString();
        } else if (property(o, "getTitle") != null) {
            s = o.getClass().getSimpleName() + " " + property(o, "getTitle");
        } else if (o instanceof Object[]) {
            s = Arrays.deepToString((Object[]) o);
        } else {
            s = String.valueOf(o);
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The value of a public no-argument getter of the object; null when it has none. */
    private static Object property(Object o, String getter) {
        try {
            return o == null ? null : o.getClass().getMethod(getter).invoke(o);
        } catch (Exception e) {
            return null;
        }
    }
%><table class="attributes">
<%
    for (Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements();) {
        String name = names.nextElement();
        if (name.startsWith("javax.") || name.startsWith("org.eclipse.") || name.startsWith("org.apache.")) {
            continue;
        }
%><tr><th><%= esc(name) %></th><td><%= esc(request.getAttribute(name)) %></td></tr>
<%
    }
%></table>
