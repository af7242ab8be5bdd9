package coldfusion.runtime;

/** The scheduled sweep of the login pool: removes expired login tables and schedules the next sweep. */
public class SecurityCleanUpAgent implements Runnable {

    @Override
    public void run() {
        SecurityScopeTracker.getInstance().cleanUp();
    }
}
