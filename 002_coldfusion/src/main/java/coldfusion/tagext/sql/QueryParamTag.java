/*
 * Turns one query parameter into JDBC placeholders. doStartTag writes '?' markers into the page
 * output of the enclosing QueryTag and binds a matching value through that tag's SqlImpl, in the
 * same order. A list value is split on the separator into one placeholder and one binding per
 * token. The attribute setters fill the fields before doStartTag, and release restores those
 * fields to their initial defaults so the handler can be reused.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.DatabaseException;
import coldfusion.sql.SqlImpl;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.OutputException;

import java.util.StringTokenizer;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.tagext.Tag;

public class QueryParamTag extends ChildTag {
	private static final long serialVersionUID = 1L;

	public static final int DEF_SCALE = 0;

	/**
	 * A negative maxlength turns off the length check in setInParam.
	 */
	public static final int DEF_MAXLENGTH = -1;

	protected Object value;

	public QueryParamTag() {
		super(QueryTag.class);
	}

	protected QueryParamTag(Class ancestorClass) {
		super(ancestorClass);
	}

	protected String sqltype_name = "CF_SQL_CHAR";

	protected int sqltype = java.sql.Types.CHAR;

	protected int scale = DEF_SCALE;

	protected int maxlength = DEF_MAXLENGTH;

	protected boolean isNull = false;

	protected boolean isList = false;

	protected String sep = ",";

	protected SqlImpl impl = null;

	private QueryTag t;

	protected void setAncestor(Tag t) {
		this.t = (QueryTag) t;
	}

	protected QueryTag getAncester() {
		return t;
	}

	public void setValue(Object v) {
		value = v;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * A null name falls back to CF_SQL_CHAR, so only a non-null name that does not resolve can
	 * throw.
	 */
	public void setCfsqltype(String s) {
		if (s == null) {
			sqltype_name = "CF_SQL_CHAR";
			sqltype = java.sql.Types.CHAR;
		} else {
			s = s.trim();
			sqltype_name = s;
			sqltype = QueryUtils.resolveSqlType(s);
		}

		// 0 means the type name could not be resolved
		if (sqltype == 0)
			throw new QueryUtils.QueryMetadataException("CFSQLType", s);
	}

	public int getCfsqltype() {
		return sqltype;
	}

	public String getSqltypename() {
		return sqltype_name;
	}

	public void setScale(int s) {
		scale = s;
	}

	public int getScale() {
		return scale;
	}

	public void setMaxlength(int len) {
		maxlength = len;
	}

	public int getMaxlength() {
		return maxlength;
	}

	public void setNull(boolean b) {
		isNull = b;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setList(boolean b) {
		isList = b;
	}

	public boolean isList() {
		return isList;
	}

	public void setSeparator(String s) {
		sep = s;
	}

	public String getSeparator() {
		return sep;
	}

	@Override
	public void release() {
		value = null;
		sqltype_name = "CF_SQL_CHAR";
		sqltype = java.sql.Types.CHAR;
		scale = DEF_SCALE;
		maxlength = DEF_MAXLENGTH;
		isNull = false;
		isList = false;
		sep = ",";
		impl = null;
		super.release();
	}

	public int doStartTag() throws JspException {
		impl = t.getSqlImpl();

		JspWriter writer = pageContext.getOut();
		try {
			if (!isList || !(value instanceof String)) {
				writer.print('?');
				setInParam(value, sqltype, scale, sqltype_name);

			} else {
				// For example, value "1,2,3" with sep "," yields three tokens, writes "?,?,?" and
				// binds "1", "2" and "3" in that order. Each placeholder written is matched by
				// exactly one bind.
				StringTokenizer tok = new StringTokenizer((String) value, sep);

				int i = 0;
				int count = tok.countTokens();

				if (count == 0) { // a null would be appropriate here
					// An empty or separator-only list still emits one placeholder, bound as an
					// empty CHAR string, so the surrounding SQL still receives a value.
					writer.print('?');
					setInParam("", java.sql.Types.CHAR, scale, sqltype_name);
				} else {
					while (tok.hasMoreTokens()) {
						String token = tok.nextToken();

						writer.print('?');
						if (i < count - 1) {
							writer.print(',');
						}

						setInParam(token, sqltype, scale, sqltype_name);
						i++;
					}
				}
			}

			return SKIP_BODY;
		} catch (Exception ex) {
			throw new OutputException(ex);
		}
	}

	/**
	 * Applies the null flag, the maxlength limit and the scale rules before binding. A null
	 * parameter binds null with scale -1, and scale is kept only for DECIMAL and NUMERIC. Date,
	 * time and timestamp values pass through QueryTag.processSpecialSqlTypes. The result is stored
	 * in value before it is bound, so after a list has been processed, value holds the last token
	 * bound.
	 */
	protected void setInParam(Object v, int stype, int sc, String stype_name) throws Exception {

		// type checking
		if (isNull) {
			v = null;
			sc = -1; // cant use setScale.. this is a programmatical change.. the user dint set scale
		} else if (maxlength >= 0 && ((v instanceof String && ((String) v).length() > maxlength)
				|| (v instanceof char[] && ((char[]) v).length > maxlength)))
			throw new InvalidDataException(v, maxlength);

		if (stype != java.sql.Types.DECIMAL && stype != java.sql.Types.NUMERIC)
			sc = -1; // cant use setScale..

		if ((sqltype == java.sql.Types.DATE || sqltype == java.sql.Types.TIME || sqltype == java.sql.Types.TIMESTAMP)
				&& v != null) {
			this.value = QueryTag.processSpecialSqlTypes(v, stype);
		} else
			this.value = v;

		impl.setInParam(value, stype, sc, stype_name, null);
	}

	/**
	 * Carries the rejected value and the limit when a string or char array is longer than
	 * maxlength.
	 */
	public class InvalidDataException extends DatabaseException {
		private static final long serialVersionUID = 1L;

		public Object value;

		public int maxlength;

		InvalidDataException(Object value, int maxlength) {
			this.value = value;
			this.maxlength = maxlength;
		}
	}

	public class InvalidDataTypeException extends DatabaseException {
		private static final long serialVersionUID = 1L;

		public Object value;

		public String sql_type;

		InvalidDataTypeException(Object value, String sql_type) {
			this.value = value;
			this.sql_type = sql_type;
		}
	}
}
