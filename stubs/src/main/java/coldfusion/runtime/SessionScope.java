package coldfusion.runtime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the request engine's session scope, which this project does not rebuild: the
 * values of one application's session, by name. When it is serialized to a stream that is a
 * SessionValueGuard, each value is written only if the guard allows it.
 */
public class SessionScope extends Scope {

    private static final long serialVersionUID = 1L;

    private final String appName;
    private int maxInactiveInterval = 1800;

    public SessionScope(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    /** Seconds without use after which the session ends. */
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public void setMaxInactiveInterval(int seconds) {
        maxInactiveInterval = seconds;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Map<String, Object> written = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!(out instanceof SessionValueGuard guard) || guard.allowsSessionValue(e.getKey(), e.getValue())) {
                written.put(e.getKey(), e.getValue());
            }
        }
        out.writeInt(written.size());
        for (Map.Entry<String, Object> e : written.entrySet()) {
            out.writeObject(e.getKey());
            out.writeObject(e.getValue());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        values = new LinkedHashMap<>();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            values.put((String) in.readObject(), in.readObject());
        }
    }
}
