package coldfusion.license.UsageAnalytics.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process's output on its own thread; the result is its lines joined by "\n", without a
 * trailing line break.
 */
public class StreamGobbler implements Runnable {

    private final InputStream in;
    private final StringBuilder result = new StringBuilder();

    public StreamGobbler(InputStream in) {
        this.in = in;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (result.length() > 0) {
                    result.append('\n');
                }
                result.append(line);
            }
        } catch (IOException e) {
            // what was read so far is the result
        }
    }

    public String getResult() {
        return result.toString();
    }
}
