/*
 * Carries the name, case sensitivity and SQL type of one result column, filled either from an
 * expression or from JDBC result set metadata.
 */
package coldfusion.sql.imq;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class ColumnMetaData
{
	String colName;
	boolean colCase;
	int colType;

	/**
	 * Column MetaData for aliased columns
	 */
	public ColumnMetaData(rttExpr expr)
	{
		colName = "";
		colCase = false;
		// A null expression falls back to VARCHAR.
		colType = (expr != null) ? expr.sqlType : java.sql.Types.VARCHAR;
	}

	/**
	 * Column MetaData for user defined columns
	 */
	public ColumnMetaData(ResultSetMetaData tblMeta, int colId)
	{
		// On SQLException, fields not yet read keep Java defaults: null, false, 0.
		try
		{
			this.colName = tblMeta.getColumnName(colId);
			this.colCase = tblMeta.isCaseSensitive(colId);
			this.colType = tblMeta.getColumnType(colId);
		}
		catch (SQLException e)
		{
		}
	}
}
