<%@ page contentType="text/plain;charset=UTF-8" %>Hello from a JSP page, <%= 6 * 7 %>.
