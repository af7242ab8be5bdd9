package coldfusion.vfs;

import java.io.File;

/** Files by path for the server's file functions; this server has local files only. */
public final class VFSFileFactory {

    private VFSFileFactory() {
    }

    public static File getFileObject(String path) {
        return new File(path);
    }
}
