package coldfusion.tagext.sql;

import coldfusion.sql.DataSourceDef;
import coldfusion.sql.SqlImpl;
import coldfusion.tagext.GenericTag;

import jakarta.servlet.jsp.JspException;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Stand-in for the request engine's query tag, which this project does not rebuild: it collects
 * the SQL of its body (where the parameter tags write their placeholders), runs it through SqlImpl
 * on the named datasource and leaves the rows, a list of maps, in the page attribute of its name.
 */
public class QueryTag extends GenericTag {

    private String datasource;
    private String name;
    private SqlImpl impl;

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SqlImpl getSqlImpl() {
        return impl;
    }

    @Override
    public int doStartTag() {
        impl = new SqlImpl(DataSourceDef.get(datasource));
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        impl.setSql(getBodyContent() == null ? "" : getBodyContent().getString().trim());
        Object rows = impl.executeQuery();
        if (name != null) {
            pageContext.setAttribute(name, rows);
        }
        return EVAL_PAGE;
    }

    /** A date, time or timestamp value as its JDBC type; text is read in JDBC escape form (2024-01-31, 10:15:00). */
    public static Object processSpecialSqlTypes(Object value, int type) {
        if (value instanceof java.util.Date d) {
            return switch (type) {
                case Types.DATE -> new Date(d.getTime());
                case Types.TIME -> new Time(d.getTime());
                default -> new Timestamp(d.getTime());
            };
        }
        String text = value.toString().trim();
        return switch (type) {
            case Types.DATE -> Date.valueOf(text);
            case Types.TIME -> Time.valueOf(text);
            default -> Timestamp.valueOf(text);
        };
    }
}
