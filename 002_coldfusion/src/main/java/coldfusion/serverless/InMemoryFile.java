package coldfusion.serverless;

import java.io.File;

/**
 * A file's content held in memory, for Lambda where only memory is kept. path and backingFile
 * name the file it stands for; the content starts empty.
 */
public class InMemoryFile {

    private byte[] content;

    public InMemoryFile(String path, File backingFile) {
    }

    /** The content, or null when nothing was written yet. */
    public synchronized byte[] read() {
        return content == null ? null : content.clone();
    }

    public synchronized void write(byte[] data) {
        content = data.clone();
    }
}
