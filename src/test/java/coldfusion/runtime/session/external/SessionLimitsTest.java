package coldfusion.runtime.session.external;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.SessionScope;
import java.io.InvalidObjectException;
import org.junit.jupiter.api.Test;

class SessionLimitsTest {

    static {
        // read once, when the filter class loads in this test's own JVM
        System.setProperty("coldfusion.session.deserialization.limits", "maxbytes=400;maxdepth=50;maxrefs=1000;maxarray=100");
    }

    @Test
    void configuredByteLimitRefusesLargeBlobsBothWays() throws Exception {
        SessionScope small = new SessionScope("a");
        small.put("k", "v");
        byte[] blob = SessionSerializer.serialize(small);
        assertEquals(400, SessionDeserializationFilter.configuredMaxBytes());
        assertNotNull(SessionSerializer.deSerialize(blob));

        SessionScope large = new SessionScope("a");
        large.put("k", "x".repeat(500));
        assertThrows(InvalidObjectException.class, () -> SessionSerializer.serialize(large));
        byte[] oversized = new byte[401];
        System.arraycopy(blob, 0, oversized, 0, blob.length);
        assertThrows(InvalidObjectException.class, () -> SessionSerializer.deSerialize(oversized));
    }

    @Test
    void limitOverridesAreParsedStrictly() {
        assertEquals(new SessionDeserializationFilter.Limits(10, 5, 7, 3),
                SessionDeserializationFilter.Limits.parse("MAXBYTES=10;maxdepth=5;maxrefs=7;maxarray=3"));
        for (String bad : new String[] {"maxbytes=1;", "maxbytes=0", "maxbytes=1;maxbytes=2", "maxbytes = 1", "size=1", "maxbytes=1234567890123456789"}) {
            assertNull(SessionDeserializationFilter.Limits.parse(bad), bad);
        }
        assertEquals(16L << 20, coldfusion.server.BoundedStreamFilter.arrayBudgetFor(1 << 20));
        assertEquals(32L << 20, coldfusion.server.BoundedStreamFilter.arrayBudgetFor(4L << 20));
    }
}
