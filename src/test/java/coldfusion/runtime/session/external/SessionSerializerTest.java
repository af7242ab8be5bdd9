package coldfusion.runtime.session.external;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.SessionScope;
import coldfusion.server.BoundedStreamFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SessionSerializerTest {

    /** A class session storage does not allow. */
    static class Gadget implements Serializable {
    }

    private static byte[] raw(Object o) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(o);
        }
        return bos.toByteArray();
    }

    @Test
    void sessionScopeRoundTrips() throws Exception {
        SessionScope session = new SessionScope("shop");
        Map<String, Object> cart = new LinkedHashMap<>();
        cart.put("items", new ArrayList<>(List.of("book", 3, new BigDecimal("9.50"))));
        session.put("user", "ann");
        session.put("visits", 12L);
        session.put("since", new Date(86_400_000L));
        session.put("cart", cart);
        SessionScope back = (SessionScope) SessionSerializer.deSerialize(SessionSerializer.serialize(session));
        assertEquals("shop", back.getAppName());
        assertEquals(session.getValues(), back.getValues());
    }

    @Test
    void disallowedValueIsLeftOutWhenWritten() throws Exception {
        SessionScope session = new SessionScope("shop");
        session.put("user", "ann");
        session.put("gadget", new Gadget());
        SessionScope back = (SessionScope) SessionSerializer.deSerialize(SessionSerializer.serialize(session));
        assertEquals(Map.of("user", "ann"), back.getValues());
    }

    @Test
    void blobsOutsideTheRulesAreRefused() throws Exception {
        SessionScope session = new SessionScope("shop");
        session.put("gadget", new Gadget());
        // written without the guard, as another writer could
        assertThrows(InvalidClassException.class, () -> SessionSerializer.deSerialize(raw(session)));
        assertThrows(InvalidClassException.class, () -> SessionSerializer.deSerialize(raw(new HashMap<>(Map.of("a", "b")))));
        assertThrows(InvalidClassException.class, () -> SessionSerializer.deSerialize(raw("not a scope")));
    }

    @Test
    void boundedFilterLimitsAPlainStream() throws Exception {
        Object deep = "leaf";
        for (int i = 0; i < 600; i++) {
            deep = new ArrayList<>(List.of(deep));
        }
        byte[] deepBytes = raw(deep);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(deepBytes))) {
            BoundedStreamFilter f = BoundedStreamFilter.forInputLength(deepBytes.length);
            in.setObjectInputFilter(f);
            assertThrows(InvalidClassException.class, in::readObject);
            assertTrue(f.ruleViolated());
        }
        byte[] ok = raw(new ArrayList<>(List.of("a", 1)));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(ok))) {
            BoundedStreamFilter f = BoundedStreamFilter.forInputLength(ok.length);
            in.setObjectInputFilter(f);
            Object read = in.readObject();
            f.verifyConsulted(read);
            assertEquals(List.of("a", 1), read);
        }
    }
}
