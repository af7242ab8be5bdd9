package coldfusion.serverless;

import java.io.ByteArrayOutputStream;

/**
 * Collects what is written and replaces the in-memory file's content with it on close.
 */
public class InMemoryOutputStream extends ByteArrayOutputStream {

    private final InMemoryFile file;

    public InMemoryOutputStream(InMemoryFile file) {
        this.file = file;
    }

    @Override
    public void close() {
        file.write(toByteArray());
    }
}
