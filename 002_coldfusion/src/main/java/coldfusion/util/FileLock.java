package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/** An exclusive lock, between processes, on a file of a folder (held on "<name>.lock"). */
public class FileLock {

    private final File lockFile;
    private RandomAccessFile file;
    private java.nio.channels.FileLock lock;

    public FileLock(String dir, String name) {
        this.lockFile = new File(dir, name + ".lock");
    }

    public void obtain() throws IOException {
        file = new RandomAccessFile(lockFile, "rw");
        FileChannel channel = file.getChannel();
        lock = channel.lock();
    }

    public void release() {
        try {
            if (lock != null) {
                lock.release();
            }
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            // the lock goes with the closed file
        }
    }
}
