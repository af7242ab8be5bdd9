package coldfusion.license.UsageAnalytics;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.license.UsageAnalytics.utils.GCProps;
import coldfusion.license.UsageAnalytics.utils.GenerateGPClass;
import coldfusion.license.UsageAnalytics.utils.GraceTimer;
import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GracePeriodTest {

    @TempDir
    Path lib;

    @AfterEach
    void stopTimer() {
        GracePeriod.resetGrace(lib.toString());
    }

    private String jar() {
        return lib.resolve(GracePeriod.jarName).toString();
    }

    @Test
    void graceInTheFutureIsStoredAndReset() {
        long end = Instant.now().toEpochMilli() + 3_600_000;
        GracePeriod.handleGrace(lib.toString(), end);
        assertTrue(GracePeriod.inGracePeriod());
        assertEquals(end, GraceTimer.getEndTime());
        assertEquals(end, new GCProps().load("", jar()));
        assertFalse(GracePeriod.hasGraceEnded(lib.toString()));
        // a later end never lengthens the running grace
        GracePeriod.handleGrace(lib.toString(), end + 3_600_000);
        assertEquals(end, new GCProps().load("", jar()));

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
        assertNotNull(GraceTimer.getTimer(Instant.now().toEpochMilli() - 1000));
        assertFalse(GraceTimer.isGraceTimerRunning());
        assertEquals(-1, GraceTimer.getEndTime());
    }
}
