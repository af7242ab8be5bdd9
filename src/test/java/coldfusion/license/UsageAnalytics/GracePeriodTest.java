/*
 * Tests GracePeriod and GraceTimer on a temporary lib folder per test. A grace end is stored in a
 * jar named GracePeriod.jarName and read back with GCProps. The tests check that a later end does
 * not extend a running grace, that a stored past end counts as ended, and that a timer ends the
 * grace on a running server. An @AfterEach resetGrace stops any timer and deletes the stored jar,
 * so that tests do not see each other's grace.
 */
package coldfusion.license.UsageAnalytics;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.license.LicenseServiceImpl;
import coldfusion.license.UsageAnalytics.utils.GCProps;
import coldfusion.license.UsageAnalytics.utils.GenerateGPClass;
import coldfusion.license.UsageAnalytics.utils.GraceTimer;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GracePeriodTest {

    @TempDir
    Path lib;

    @AfterEach
    void stopTimer() {
        // resetGrace also runs after tests that left no grace behind.
        GracePeriod.resetGrace(lib.toString());
    }

    private String jar() {
        return lib.resolve(GracePeriod.jarName).toString();
    }

    @Test
    void graceInTheFutureIsStoredAndReset() {
        // One hour ahead: 3,600,000 milliseconds.
        long end = Instant.now().toEpochMilli() + 3_600_000;
        GracePeriod.handleGrace(lib.toString(), end);
        assertTrue(GracePeriod.inGracePeriod());
        assertEquals(end, GraceTimer.getEndTime());
        assertEquals(end, new GCProps().load("", jar()));
        assertFalse(GracePeriod.hasGraceEnded(lib.toString()));
        // a later end never lengthens the running grace
        GracePeriod.handleGrace(lib.toString(), end + 3_600_000);
        assertEquals(end, new GCProps().load("", jar()));

        // Returns true, stops the grace and deletes the jar.
        assertTrue(GracePeriod.resetGrace(lib.toString()));
        assertFalse(GracePeriod.inGracePeriod());
        assertFalse(new File(jar()).exists());
    }

    @Test
    void storedEndInThePastHasEnded() {
        GenerateGPClass.generate(Instant.now().toEpochMilli() - 1000, jar());
        assertTrue(GracePeriod.hasGraceEnded(lib.toString()));
        // with no licence service the ended grace is only logged; no timer is left running
        GracePeriod.handleGrace(lib.toString(), Instant.now().toEpochMilli() + 3_600_000);
        assertFalse(GracePeriod.inGracePeriod());
    }

    @Test
    void timerForAnEndAlreadyPastRunsAndStops() {
        // A timer for an end already past is still returned. It runs at once and finishes, leaving
        // no timer running and an end time of -1.
        assertNotNull(GraceTimer.getTimer(Instant.now().toEpochMilli() - 1000));
        assertFalse(GraceTimer.isGraceTimerRunning());
        assertEquals(-1, GraceTimer.getEndTime());
    }

    @Test
    void timerEndsTheGraceOnAServerWithAdminSecurity() throws Exception {
        // root is lib/cfusion, because createDirectories returns lib/cfusion/lib and getParent
        // steps up one level.
        Path root = Files.createDirectories(lib.resolve("cfusion/lib")).getParent();
        Files.writeString(root.resolve("lib/license.properties"), "sn=\n");
        CFService.start(root.toString());
        try {
            LicenseServiceImpl service = (LicenseServiceImpl) ServiceFactory.getLicenseService();
            // Half a second of grace, so the timer fires during the test.
            GracePeriod.handleGrace(lib.toString(), Instant.now().toEpochMilli() + 500);
            // Polls for at most 100 × 100 ms, which is 10 seconds, before the assertion below
            // decides.
            for (int i = 0; i < 100 && GracePeriod.inGracePeriod(); i++) {
                Thread.sleep(100);
            }
            assertFalse(GracePeriod.inGracePeriod());
            // After the grace ends, the service is flagged for after-grace validation.
            assertTrue(service.getAfterGraceValidation());
            // inside a request without an administrator login the key is still refused
            FutureTask<String> inRequest = new FutureTask<>(() -> {
                FusionContext.startRequest(null, "shop", null, null, null, false);
                return service.getLicenseKey();
            });
            new Thread(inRequest).start();
            // FutureTask.get wraps the exception thrown by the task in an ExecutionException, so
            // its cause is checked for SecurityException.
            assertInstanceOf(SecurityException.class, assertThrows(ExecutionException.class, inRequest::get).getCause());
        } finally {
            CFService.stop();
        }
    }
}
