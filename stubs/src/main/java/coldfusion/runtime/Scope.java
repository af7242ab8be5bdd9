package coldfusion.runtime;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the request engine's scopes, which this project does not rebuild: names and
 * values, kept in insertion order.
 */
public abstract class Scope extends AbstractScope implements Serializable {

    private static final long serialVersionUID = 1L;

    protected transient Map<String, Object> values = new LinkedHashMap<>();

    @Override
    protected void bind(String name, Object value) {
        values.put(name, value);
    }

    @Override
    protected void unbind(String name) {
        values.remove(name);
    }

    @Override
    protected Object resolve(String name) {
        return values.get(name);
    }

    @Override
    public Iterator getNames() {
        return values.keySet().iterator();
    }
}
