/*
 * Binds one stored-procedure parameter. Attributes set by the setters are checked in validate,
 * then doStartTag takes the SQL implementation from the enclosing StoredProcTag, registers itself
 * with it and binds the value as an IN, INOUT or OUT parameter. The direction flags come from
 * setType and, like dbvarname, are cleared in release before the inherited fields are reset.
 */
package coldfusion.tagext.sql;

import coldfusion.tagext.validation.RequiredAttributesException;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;

public class ProcParamTag extends QueryParamTag {
	private static final long serialVersionUID = 1L;

	private StoredProcTag storedProc;

	protected boolean out_value = false;

	protected boolean inParamType = false;

	protected String dbvarname;

	public ProcParamTag() {
		super(StoredProcTag.class);
	}

	@Override
	protected void setAncestor(Tag t) {
		storedProc = (StoredProcTag) t;
	}

	/**
	 * Flags are only ever turned on here: "INOUT" sets both, "OUT" sets only out_value, and any
	 * other text leaves both unchanged.
	 */
	public void setType(String t) {
		if ("OUT".equalsIgnoreCase(t) || "INOUT".equalsIgnoreCase(t))
			out_value = true;

		if ("IN".equalsIgnoreCase(t) || "INOUT".equalsIgnoreCase(t))
			inParamType = true;
	}

	public void setDbvarname(String varname) {
		dbvarname = varname;
	}

	public void setVariable(String n) {
		setId(n);
	}

	@Override
	public void release() {
		out_value = false;
		inParamType = false;
		dbvarname = null;
		super.release();
	}

	protected void validate() throws JspException {

		// value required for IN or INOUT parameter
		if (!isNull && value == null && inParamType)
			throw new RequiredAttributesException("CFPROCPARAM", "value");

		// type checking
		if (isNull) {
			value = null;
			scale = -1; // cant use setScale.. this is a programmatical change.. the user dint set scale
		} else if (maxlength >= 0 && sqltype != java.sql.Types.DECIMAL && sqltype != java.sql.Types.NUMERIC
				&& ((value instanceof String && ((String) value).length() > maxlength)
						|| (value instanceof char[] && ((char[]) value).length > maxlength)))
			throw new InvalidDataException(value, maxlength);
		if (sqltype != java.sql.Types.DECIMAL && sqltype != java.sql.Types.NUMERIC)
			scale = -1; // cant use setScale..

		if ((sqltype == java.sql.Types.DATE || sqltype == java.sql.Types.TIME || sqltype == java.sql.Types.TIMESTAMP)
				&& value != null) {
			value = QueryTag.processSpecialSqlTypes(value, sqltype);
		}
	}

	@Override
	public int doStartTag() throws JspException {
		validate();

		impl = storedProc.getSqlImpl();
		storedProc.registerParameter(this);

		// A value or an explicit null binds as IN, or as INOUT when out_value is set. An OUT
		// parameter with no value and no null flag is registered as output only. validate must run
		// first because it may null the value, set scale to -1 and convert date types.
		if ((value != null && !out_value) || (value == null && isNull && !out_value))
			impl.setInParam(value, sqltype, scale, sqltype_name, dbvarname);
		else if ((value != null && out_value) || (value == null && isNull && out_value))
			impl.setInOutParam(value, sqltype, scale, sqltype_name, dbvarname);
		else if (out_value)
			impl.setOutParam(sqltype, scale, sqltype_name, dbvarname);
		return SKIP_BODY;
	}
}
