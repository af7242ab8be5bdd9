/*
 * Copies a bean's readable properties into an insertion-ordered map once, at construction, so
 * later changes to the bean are not seen. The struct's entries are that map's entries.
 */
package coldfusion.runtime;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A bean seen as a struct: its readable properties by name, with the first letter capitalized
 * (getMachineName gives MachineName).
 */
public class StructBean extends AbstractMap<String, Object> {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public StructBean(Object bean) {
        try {
            // Stopping introspection at Object leaves out getClass, so class never becomes a key.
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                if (pd.getReadMethod() != null) {
                    String name = pd.getName();
                    // Only the first letter is raised, so machineName becomes MachineName. A name
                    // the Introspector keeps upper-case, such as URL from getURL, stays as it is.
                    values.put(Character.toUpperCase(name.charAt(0)) + name.substring(1), pd.getReadMethod().invoke(bean));
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            // Both failed introspection and a getter that throws end construction, with the bean's
            // class named in the message.
            throw new IllegalArgumentException("Not a readable bean: " + bean.getClass().getName(), e);
        }
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return values.entrySet();
    }
}
