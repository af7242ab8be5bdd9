/*
 * Adapts a name-keyed scope to java.util.Map. Subclasses supply bind, unbind, resolve and
 * getNames, and every Map read, write, removal and iteration goes through them, with the key
 * turned into text by String.valueOf.
 */
package coldfusion.runtime;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Base of the server's scopes: a scope binds, resolves and unbinds names, and is seen as a Map
 * of its names and values.
 */
public abstract class AbstractScope extends AbstractMap<Object, Object> {

    protected abstract void bind(String name, Object value);

    protected abstract void unbind(String name);

    protected abstract Object resolve(String name);

    public abstract Iterator getNames();

    @Override
    public Object get(Object name) {
        return resolve(String.valueOf(name));
    }

    @Override
    public boolean containsKey(Object name) {
        // Presence is tested by resolving the name, so a name bound to null reads as absent.
        return resolve(String.valueOf(name)) != null;
    }

    @Override
    public Object put(Object name, Object value) {
        // The old value is read before binding so that put can return it. A null result means
        // there was no earlier value, or the name was bound to null.
        Object old = resolve(String.valueOf(name));
        bind(String.valueOf(name), value);
        return old;
    }

    @Override
    public Object remove(Object name) {
        Object old = resolve(String.valueOf(name));
        unbind(String.valueOf(name));
        return old;
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public Iterator<Map.Entry<Object, Object>> iterator() {
                Iterator names = getNames();
                return new Iterator<>() {
                    private Object last;

                    public boolean hasNext() {
                        return names.hasNext();
                    }

                    public Map.Entry<Object, Object> next() {
                        last = names.next();
                        // Each value is resolved only when its entry is reached. The SimpleEntry
                        // holds its own copy, so calling setValue on it does not rebind the scope.
                        return new SimpleEntry<>(last, resolve(String.valueOf(last)));
                    }

                    public void remove() {
                        unbind(String.valueOf(last));
                    }
                };
            }

            @Override
            public int size() {
                // No count is kept, so size walks every name on each call; a scope with three
                // names costs three next calls.
                int n = 0;
                for (Iterator names = getNames(); names.hasNext(); names.next()) {
                    n++;
                }
                return n;
            }
        };
    }
}
