package coldfusion.tagext.sql;

import coldfusion.sql.DataSourceDef;
import coldfusion.sql.SqlImpl;
import coldfusion.tagext.GenericTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the request engine's stored procedure tag, which this project does not rebuild: it
 * calls the procedure with the parameters its body registers, in order, and leaves each OUT or
 * INOUT value in the page attribute the parameter names.
 */
public class StoredProcTag extends GenericTag {

    private String datasource;
    private String procedure;
    private SqlImpl impl;
    /** The page attribute of each registered parameter's OUT value (null for none), taken when it registers, as the container may release the tag before this one ends. */
    private final List<String> outVariables = new ArrayList<>();

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public void setProcedure(String procedure) {
        this.procedure = procedure;
    }

    public SqlImpl getSqlImpl() {
        return impl;
    }

    public void registerParameter(ProcParamTag param) {
        outVariables.add(param.out_value ? param.getId() : null);
    }

    @Override
    public int doStartTag() {
        impl = new SqlImpl(DataSourceDef.get(datasource));
        outVariables.clear();
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() {
        impl.setSql("{call " + procedure + "(" + String.join(",", Collections.nCopies(outVariables.size(), "?")) + ")}");
        impl.executeCall();
        for (int i = 0; i < outVariables.size(); i++) {
            if (outVariables.get(i) != null) {
                pageContext.setAttribute(outVariables.get(i), impl.getOutValue(i));
            }
        }
        return EVAL_PAGE;
    }
}
