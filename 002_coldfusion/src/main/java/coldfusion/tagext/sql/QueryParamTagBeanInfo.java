package coldfusion.tagext.sql;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The tag attributes of QueryParamTag (and of ProcParamTag, which extends it) for the JSP
 * container: cfsqltype is set as a cf_sql_* name while its getter gives the JDBC type, so bean
 * introspection alone would find no setter for it.
 */
public class QueryParamTagBeanInfo extends SimpleBeanInfo {

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return new PropertyDescriptor[] {
                new PropertyDescriptor("value", QueryParamTag.class),
                new PropertyDescriptor("cfsqltype", QueryParamTag.class, null, "setCfsqltype"),
                new PropertyDescriptor("scale", QueryParamTag.class),
                new PropertyDescriptor("maxlength", QueryParamTag.class),
                new PropertyDescriptor("null", QueryParamTag.class),
                new PropertyDescriptor("list", QueryParamTag.class),
                new PropertyDescriptor("separator", QueryParamTag.class)
            };
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }
}
