package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the server's services: status, properties and listeners.
 */
public abstract class ServiceBase {

    public static final int STOPPED = 0;
    public static final int STARTED = 1;

    private int status = STOPPED;
    private int starts;
    private File watchFile;
    private boolean enableWatch;
    private final Map<String, Object> properties = new HashMap<>();
    private final List<ServiceListener> listeners = new ArrayList<>();

    public void start() throws ServiceException {
        status = STARTED;
        starts++;
    }

    /** True before the first start and during it. */
    public boolean isFirstLoad() {
        return starts <= 1;
    }

    public void stop() throws ServiceException {
        status = STOPPED;
    }

    public void restart() throws ServiceException {
        stop();
        start();
    }

    public int getStatus() {
        return status;
    }

    public ServiceMetaData getMetaData() {
        return new ServiceMetaData();
    }

    /** The settings file whose changes the service follows. */
    public void setWatchFile(File file) {
        watchFile = file;
    }

    public void setEnableWatch(boolean enable) {
        enableWatch = enable;
    }

    /** Follows the watch file's changes; this server has no watch service, so a change is read at the next start. */
    public void registerWithWatchService() {
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Map getResourceBundle() {
        return null;
    }

    public void addServiceListener(ServiceListener listener) {
        listeners.add(listener);
    }

    /** The settings kept in file, or null when there is no such file. */
    public Object deserialize(File file) throws IOException, ClassNotFoundException {
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    public void serialize(ConfigMap settings, File file) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(settings);
        } catch (IOException e) {
            throw new IllegalStateException("The settings cannot be written to " + file, e);
        }
    }

    /** Writes the settings after the change of key from oldValue to value. */
    public void serialize(ConfigMap settings, File file, boolean changed, Object key, Object value, Object oldValue) {
        serialize(settings, file);
    }
}
