package coldfusion.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Base of the server's services: their starts and their settings files.
 */
public abstract class ServiceBase {

    private int starts;

    public void start() throws ServiceException {
        starts++;
    }

    /** True before the first start and during it. */
    public boolean isFirstLoad() {
        return starts <= 1;
    }

    public void stop() throws ServiceException {
    }

    /** The settings file whose changes the service would follow; this server has no watch service, so a change is read at the next start. */
    public void setWatchFile(File file) {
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
