package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import org.junit.jupiter.api.Test;

class AllowedSqlPolicyTest {

    private final DataSourceDef readOnly = new DataSourceDef("ro", "mariadb", "jdbc:mariadb://h/db", null, null, null, "select");

    @Test
    void eachStatementIsClassifiedByItsOperation() {
        assertNull(AllowedSqlPolicy.findDeniedOperation("SELECT a FROM t; ", readOnly));
        assertEquals("DELETE", AllowedSqlPolicy.findDeniedOperation("SELECT 1; DELETE FROM t", readOnly).operation());
        // a WITH statement is judged by its main verb at depth 0
        assertNull(AllowedSqlPolicy.findDeniedOperation("WITH x AS (SELECT 1) SELECT * FROM x", readOnly));
        assertEquals("delete", AllowedSqlPolicy.findDeniedOperation("WITH x AS (SELECT 1) DELETE FROM t", readOnly).operation());
        // and by the verb of each CTE body
        assertEquals("delete", AllowedSqlPolicy.findDeniedOperation("WITH x AS (DELETE FROM t RETURNING id) SELECT * FROM x", readOnly).operation());
        // a verb inside a literal is not an operation
        assertNull(AllowedSqlPolicy.findDeniedOperation("SELECT 'x; DROP TABLE t' FROM t", readOnly));
        assertEquals(AllowedSqlPolicy.EXECUTABLE_COMMENT, AllowedSqlPolicy.findDeniedOperation("SELECT /*!1 1 */", readOnly).operation());
        assertEquals(AllowedSqlPolicy.UNCLASSIFIED_STATEMENT, AllowedSqlPolicy.findDeniedOperation("@x = 1", readOnly).operation());
        // unknown keywords pass only when opted in
        assertFalse(AllowedSqlPolicy.isOperationAllowed(readOnly, "SHOW", Set.of()));
        assertTrue(AllowedSqlPolicy.isOperationAllowed(readOnly, "SHOW", AllowedSqlPolicy.parseAdditionalKeywords(" Show , explain ")));
        assertFalse(AllowedSqlPolicy.isOperationAllowed(readOnly, "delete", Set.of("delete")));
    }

    @Test
    void blockedPropertiesAreFoundInTheUrlAndTheArguments() {
        assertThrows(UnsupportedOperationException.class,
                () -> DataSourceDefBlockedProperty.containsBlockedProperties("MySQL", "jdbc:mysql://h/db?AutoDeserialize=true", null));
        assertThrows(UnsupportedOperationException.class,
                () -> DataSourceDefBlockedProperty.containsBlockedProperties("mariadb", "jdbc:mariadb://h/db", "a=1;allowLoadLocalInfile=true"));
        // arguments do not count when the URL has its own query (the connection then uses the URL alone)
        DataSourceDefBlockedProperty.containsBlockedProperties("mariadb", "jdbc:mariadb://h/db?useSSL=false", "allowUrlInLocalInfile=true");
        DataSourceDefBlockedProperty.containsBlockedProperties("postgresql", "jdbc:postgresql://h/db?allowLoadLocalInfile=true", null);
    }
}
