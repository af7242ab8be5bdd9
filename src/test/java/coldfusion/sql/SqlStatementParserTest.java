/*
 * Checks the statement scanner. It splits SQL at top-level semicolons and gathers the statements
 * of several dialect readings into one list. It turns comments into single spaces, masks literal
 * contents and flags executable comments. firstKeyword finds a statement's leading verb.
 */
package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class SqlStatementParserTest {

    /**
     * Returns the statement texts of every reading, in the order scan gives them.
     */
    private static List<String> texts(String sql) {
        return SqlStatementParser.scan(sql).statements().stream().map(SqlStatementParser.Statement::text).toList();
    }

    @Test
    void commentsAndQuotesHideSemicolonsAndLiteralsAreMasked() {
        SqlStatementParser.ScanResult r = SqlStatementParser.scan("SELECT 'a;b' /* ; */ FROM t -- ;\n; DELETE FROM u");
        // Each comment becomes one space, and the text after a semicolon keeps its leading space.
        // The literal survives in the text and is emptied only in the masked form.
        assertEquals(List.of("SELECT 'a;b'   FROM t  \n", " DELETE FROM u"), texts("SELECT 'a;b' /* ; */ FROM t -- ;\n; DELETE FROM u"));
        assertEquals("SELECT ''   FROM t  \n", r.statements().get(0).masked());
        assertFalse(r.hasExecutableComment());
        // Inside a quoted identifier, the space and the doubled quote each become an underscore,
        // so the masked name stays one word.
        assertEquals("SELECT \"my_ta_le\"", SqlStatementParser.scan("SELECT \"my ta\"\"le\"").statements().get(0).masked());
        // Null input scans to one empty statement.
        assertEquals(List.of(""), texts(null));
    }

    @Test
    void everyDialectReadingIsGathered() {
        // MySQL: -- needs a space after it, so 1--1 is arithmetic; ansi reads a comment
        assertEquals(List.of("SELECT 1--1"), SqlStatementParser.splitTopLevelStatementsMySqlForTest("SELECT 1--1"));
        // The MySQL reading comes first and keeps 1--1 whole. The other reading ends the statement
        // where the comment starts and turns the comment into a space.
        assertEquals(List.of("SELECT 1--1", "SELECT 1 "), texts("SELECT 1--1"));
        // a backslash escapes the quote under MySQL only, so ansi sees the hidden statement
        assertTrue(texts("SELECT 'a\\';DROP TABLE t;'").contains("DROP TABLE t"));
        // # comments under MySQL only
        assertEquals(List.of("SELECT 1  \nSELECT 2", "SELECT 1 #", "\nSELECT 2"), texts("SELECT 1 #;\nSELECT 2"));
        // nested block comments (PostgreSQL, T-SQL), dollar quotes and bracket identifiers
        assertTrue(texts("/* /* ; */ ; */ SELECT 1").contains("  SELECT 1"));
        assertEquals("DO ''", SqlStatementParser.scan("DO $$ ; $$").statements().get(0).masked());
        assertEquals("SELECT [a_b] FROM t", SqlStatementParser.scan("SELECT [a;b] FROM t").statements().get(0).masked());
        // The semicolon sits inside the q-quoted literal in every reading, so only one statement
        // results.
        assertEquals(List.of("SELECT q'[;]' FROM t"), texts("SELECT q'[;]' FROM t"));
    }

    @Test
    void mysqlExecutableCommentIsFlaggedAndItsBodyLexed() {
        SqlStatementParser.ScanResult r = SqlStatementParser.scan("SELECT 1 /*!50000 ; DROP TABLE t */");
        assertTrue(r.hasExecutableComment());
        assertEquals(" DROP TABLE t  ", r.statements().get(1).text());
        assertTrue(SqlStatementParser.scan("SELECT /*M!100000 1 */").hasExecutableComment());
    }

    @Test
    void firstKeywordSkipsLeadingOpeners() {
        assertEquals("SELECT", SqlStatementParser.firstKeyword("  (SELECT x"));
        assertEquals("call", SqlStatementParser.firstKeyword("{call p}"));
        assertEquals("CALL", SqlStatementParser.firstKeyword("?= CALL p"));
        // A leading number is not a keyword, so the result is empty.
        assertEquals("", SqlStatementParser.firstKeyword("1"));
    }
}
