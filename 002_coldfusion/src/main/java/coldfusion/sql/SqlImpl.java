package coldfusion.sql;

import coldfusion.runtime.DatabaseException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One statement on a datasource with its bound parameters (IN, OUT and INOUT, in the order they
 * were set), run through JDBC. Before the statement reaches the database the SQL gate
 * (AllowedSqlPolicy) checks its operations, and the connection's URL and arguments are checked for
 * blocked properties.
 */
public class SqlImpl {

    private record Param(Object value, int type, int scale, boolean in, boolean out) {
    }

    private final DataSourceDef dataSource;
    private final List<Param> params = new ArrayList<>();
    private final List<Object> outValues = new ArrayList<>();
    private String sql;

    public SqlImpl(DataSourceDef dataSource) {
        if (dataSource == null) {
            throw new DatabaseException("The datasource is not defined.");
        }
        this.dataSource = dataSource;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setInParam(Object value, int type, int scale, String typeName, String dbVarName) {
        params.add(new Param(value, type, scale, true, false));
    }

    public void setInOutParam(Object value, int type, int scale, String typeName, String dbVarName) {
        params.add(new Param(value, type, scale, true, true));
    }

    public void setOutParam(int type, int scale, String typeName, String dbVarName) {
        params.add(new Param(null, type, scale, false, true));
    }

    /** Runs a query: its rows, each a map of column label to value; none for a statement without rows. */
    public List<Map<String, Object>> executeQuery() {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps);
            List<Map<String, Object>> rows = new ArrayList<>();
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.put(md.getColumnLabel(i), rs.getObject(i));
                        }
                        rows.add(row);
                    }
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /** Runs a stored procedure call; the OUT and INOUT values are then read with getOutValue. */
    public void executeCall() {
        try (Connection c = connect(); CallableStatement cs = c.prepareCall(sql)) {
            bind(cs);
            cs.execute();
            outValues.clear();
            for (int i = 0; i < params.size(); i++) {
                outValues.add(params.get(i).out() ? cs.getObject(i + 1) : null);
            }
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /** The value the call returned for the parameter (0 for the first one set). */
    public Object getOutValue(int index) {
        return outValues.get(index);
    }

    private Connection connect() throws SQLException {
        AllowedSqlPolicy.Denial denial = AllowedSqlPolicy.findDeniedOperation(sql, dataSource);
        if (denial != null) {
            throw new DatabaseException("The operation " + denial.operation() + " (" + denial.dialect()
                    + ") is not allowed on the datasource " + dataSource.getName() + ".");
        }
        try {
            DataSourceDefBlockedProperty.containsBlockedProperties(dataSource.getVendor(), dataSource.getUrl(), dataSource.getArgs());
        } catch (UnsupportedOperationException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        // The arguments are added only to a URL without a query, as DataSourceDefBlockedProperty checks them.
        String url = dataSource.getUrl();
        if (dataSource.getArgs() != null && !dataSource.getArgs().isEmpty() && !url.contains("?")) {
            url += "?" + dataSource.getArgs();
        }
        return DriverManager.getConnection(url, dataSource.getUsername(), dataSource.getPassword());
    }

    private void bind(PreparedStatement ps) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Param p = params.get(i);
            if (p.in()) {
                if (p.value() == null) {
                    ps.setNull(i + 1, p.type());
                } else if (p.scale() >= 0) {
                    ps.setObject(i + 1, p.value(), p.type(), p.scale());
                } else {
                    ps.setObject(i + 1, p.value(), p.type());
                }
            }
            if (p.out()) {
                ((CallableStatement) ps).registerOutParameter(i + 1, p.type());
            }
        }
    }
}
