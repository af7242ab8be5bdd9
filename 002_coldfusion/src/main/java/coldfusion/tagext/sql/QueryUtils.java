package coldfusion.tagext.sql;

import java.sql.Types;
import java.util.Locale;
import java.util.Map;

/** The cf_sql_* type names of query parameters and their JDBC types. */
public final class QueryUtils {

    private static final Map<String, Integer> TYPES = Map.ofEntries(
            Map.entry("CF_SQL_BIGINT", Types.BIGINT), Map.entry("CF_SQL_BIT", Types.BIT),
            Map.entry("CF_SQL_BLOB", Types.BLOB), Map.entry("CF_SQL_CHAR", Types.CHAR),
            Map.entry("CF_SQL_CLOB", Types.CLOB), Map.entry("CF_SQL_DATE", Types.DATE),
            Map.entry("CF_SQL_DECIMAL", Types.DECIMAL), Map.entry("CF_SQL_DOUBLE", Types.DOUBLE),
            Map.entry("CF_SQL_FLOAT", Types.FLOAT), Map.entry("CF_SQL_IDSTAMP", Types.CHAR),
            Map.entry("CF_SQL_INTEGER", Types.INTEGER), Map.entry("CF_SQL_LONGVARCHAR", Types.LONGVARCHAR),
            Map.entry("CF_SQL_MONEY", Types.DOUBLE), Map.entry("CF_SQL_MONEY4", Types.DOUBLE),
            Map.entry("CF_SQL_NUMERIC", Types.NUMERIC), Map.entry("CF_SQL_REAL", Types.REAL),
            Map.entry("CF_SQL_REFCURSOR", Types.REF_CURSOR), Map.entry("CF_SQL_SMALLINT", Types.SMALLINT),
            Map.entry("CF_SQL_TIME", Types.TIME), Map.entry("CF_SQL_TIMESTAMP", Types.TIMESTAMP),
            Map.entry("CF_SQL_TINYINT", Types.TINYINT), Map.entry("CF_SQL_VARCHAR", Types.VARCHAR),
            Map.entry("CF_SQL_NVARCHAR", Types.NVARCHAR), Map.entry("CF_SQL_NCHAR", Types.NCHAR));

    private QueryUtils() {
    }

    /** The JDBC type of a cf_sql_* name in any case; 0 for a name that is none. */
    public static int resolveSqlType(String name) {
        Integer type = TYPES.get(name.trim().toUpperCase(Locale.ROOT));
        return type == null ? 0 : type;
    }

    /** A query parameter attribute has a value that is not one of its kind. */
    public static class QueryMetadataException extends IllegalArgumentException {
        public final String attribute;
        public final String value;

        public QueryMetadataException(String attribute, String value) {
            super("Invalid " + attribute + ": " + value);
            this.attribute = attribute;
            this.value = value;
        }
    }
}
