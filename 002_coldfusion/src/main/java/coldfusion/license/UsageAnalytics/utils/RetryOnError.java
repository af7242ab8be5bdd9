package coldfusion.license.UsageAnalytics.utils;

/**
 * Counts the tries of a request: tries attempts in all, waiting waitMs between them.
 */
public class RetryOnError {

    private int triesLeft;
    private final int waitMs;

    public RetryOnError(int tries, int waitMs) {
        this.triesLeft = tries;
        this.waitMs = waitMs;
    }

    public boolean shouldRetry() {
        return triesLeft > 0;
    }

    public void errorOccurred() {
        triesLeft--;
        if (triesLeft > 0) {
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                triesLeft = 0;
            }
        }
    }
}
