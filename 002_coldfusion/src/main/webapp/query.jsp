<%@ page contentType="text/plain;charset=UTF-8" %><%@ taglib uri="http://coldfusion/tags" prefix="cf" %><cf:query datasource="cftest" name="people">
SELECT name, age FROM people WHERE name IN (<cf:queryparam value="${param.names}" cfsqltype="cf_sql_varchar" list="true"/>) AND age >= <cf:queryparam value="${param.minAge}" cfsqltype="cf_sql_integer"/> ORDER BY name
</cf:query>${people}
