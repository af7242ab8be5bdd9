/*
 * Represents one select-list entry built from an expression. It records which clauses use it as
 * bit flags and keeps its position in the result row. validate checks the expression, adds the
 * column to the expanded list and copies name, case and SQL type into the metadata.
 * validateGroupBy binds a GROUP BY reference that names this column's alias, or defers to the
 * expression. evaluate reads the stored value back or recomputes the expression.
 */
package coldfusion.sql.imq;

final class ExprColumn extends SelectColumn
{
    /**
     * Distinct bits, so several uses combine in colUse through addUse.
     */
    static final char RESULT = 1;
    static final char GROUPBY = 1 << 1;
    static final char ORDERBY = 1 << 2;
    static final char HAVING = 1 << 3;

    private String aliasName = null;
    private rttExpr expr = null;
    private ColumnMetaData metaData;
    private int rsColId;
    private int colUse;

    ExprColumn(rttExpr expr, char columnUse)
    {
        this.expr = expr;
        // Gives the expression a back reference to this column.
        this.expr.setExprColumn(this);
        this.aliasName = null;
        this.metaData = new ColumnMetaData(expr);
        this.colUse = columnUse;
    }

    ExprColumn(rttExpr expr, String alias, char columnUse)
    {
        this.expr = expr;
        this.expr.setExprColumn(this);
        this.aliasName = alias;
        this.metaData = new ColumnMetaData(expr);
        this.colUse = columnUse;
    }

    String getAliasName()
    {
        return this.aliasName;
    }

    void setMetaData(ColumnMetaData colMetaData)
    {
        this.metaData = colMetaData;
    }

    ColumnMetaData getMetaData()
    {
        return this.metaData;
    }

    int getResultColumnId()
    {
        return this.rsColId;
    }

    @Override
    void setResultColumnId(int colId)
    {
        this.rsColId = colId;
    }

    void addUse(char columnUse) 
    {
        this.colUse |= columnUse;
    }

    /**
     * return true if this column is used in the select clause ONLY.
     */
    boolean isResultColumnOnly()
    {
        // True only when colUse is 0 or just RESULT. For example, RESULT|ORDERBY is 5, and 5|1 is
        // 5, not 1, so the result is false.
        return ((this.colUse | RESULT) == RESULT);
    }

    boolean hasAggrExpr()
    {
        return this.expr.hasAggrExpr();
    }
    
    rttExpr getExpr()
    {
        return this.expr;
    }
    
    String getName()
    {
        String name = ""; 
        if (this.aliasName != null)
        {
            name = this.aliasName;
        }
        else if (this.expr != null)
        {
            name = this.expr.getName();
        }
        // An empty name, from the alias or the expression, falls back to a name like "Column_2".
        if ("".equals(name))
        {
            name = "Column_" + String.valueOf(rsColId);
        }
        return name;
    }

    int getType()
    {
        return this.metaData.colType;
    }

    @Override
    void validate(SelectColumnList expandedList, TableList tableList)
            throws imqException
    {
        // The expression is validated before the number-to-string swap, so the swap can rely on
        // its Java type.
        this.expr.validate(tableList);

        if (  (this.expr instanceof rttExprNum) 
           && (this.expr.getJavaType() == 9))
        {
            // Convert BIG_DECIMAL (java type 9) number expressions to string expressions
            this.expr = ((rttExprNum)this.expr).asRttExprString();            
        }
        
        expandedList.addColumn(this);
        // The metadata is copied after the swap, so it describes the expression actually
        // evaluated.
        this.metaData.colName = getName();
        this.metaData.colCase = this.expr.getCase();
        this.metaData.colType = this.expr.getSqlType();
    }

    void validateGroupBy(rttSelectExprSpec selectSpec) throws imqException
    {
        GroupByColumnList groupByList = selectSpec.getGroupByList();
        // Aggregate expressions and unaliased columns skip the alias lookup and go straight to
        // expression validation.
        if ((groupByList != null) && (!this.expr.hasAggrExpr()) 
                && (this.aliasName != null))
        {
            // group by expression could be represented by alias name
            rttResultcolumnref colref = groupByList.findByAlias(this.aliasName);
            if (colref != null)
            {
                // The reference reuses this column's result slot instead of evaluating its own
                // expression.
                colref.setResultColumnId(this.rsColId);
                colref.setExprColumn(this);
                return;
            }
        }
        this.expr.validateGroupBy(selectSpec);
    }
    
    @Override
    Object evaluate(TableListIterator tblListIter) 
    throws imqException
    {
        // In result mode the value is read from row 0 at this column's slot instead of being
        // recomputed.
        if (tblListIter.getEvaluationMode() == RESULT)
        {
            return tblListIter.getCurrentRow(0).getColumn(this.rsColId);
        }
        this.expr.evaluate(tblListIter);
        return this.expr.getResult();
    }
}
