/*
 * Exercises small public calls across request monitoring, slide shows, cache errors, bundle
 * sorting and regex match cancellation. Only the error monitor test starts the server, in a
 * temporary root, and it stops it in a finally block. Each test checks a visible result: counters,
 * rewritten script text, exception fields, sort order and the current cancellation token.
 */
package coldfusion.monitor;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.document.HTMLSlideShowHelper;
import coldfusion.monitor.error.RequestErrorMonitor;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.regex.oro.MatchCancellation;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.felix.BundlesSort;
import coldfusion.server.felix.CFBundle;
import coldfusion.tagext.io.cache.CacheExceptions;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The smaller public calls, through the start where they reach services. */
class SmallCallsTest {

    @TempDir
    Path tmp;

    @Test
    void errorMonitorCountsOnlyWhileMonitoringIsOn() throws Exception {
        // The server root is tmp/cfusion, the parent of the created lib folder.
        CFService.start(Files.createDirectories(tmp.resolve("cfusion/lib")).getParent().toString());
        try {
            RequestErrorMonitor monitor = RequestErrorMonitor.INSTANCE;
            // The monitor is a single shared instance, so its counts are reset before anything is
            // recorded.
            monitor.reset();
            RequestMonitorData data = RequestMonitorData.start(false);
            monitor.record(new RequestEvent(data, new IllegalStateException()));
            monitor.record(new RequestEvent(data, new RequestTimedOutException()));
            // Monitoring is still off, so neither of the two records above is counted.
            assertEquals(0, monitor.getRequestErrorsCount());
            ServiceFactory.getInMemoryMonitoringService().setMonitoringEnabled(true);
            monitor.record(new RequestEvent(data, new IllegalStateException()));
            monitor.record(new RequestEvent(data, new RequestTimedOutException()));
            // After monitoring is turned on, the general error counts 1, the time-out counts 1 on
            // its own counter, and the event with no exception adds nothing.
            monitor.record(new RequestEvent(data, null));
            assertEquals(1, monitor.getRequestErrorsCount());
            assertEquals(1, monitor.getTimedOutRequestsCount());
        } finally {
            // Stopping runs even when an assertion fails, so later tests do not find a running
            // server.
            CFService.stop();
        }
    }

    @Test
    void slideShowRewritesTheMarkerOfTheScript() throws Exception {
        // The script holds the marker line between two statements; the build replaces that marker.
        Path js = Files.writeString(tmp.resolve("cfslideshow.js"), "var a;\n// Start coldfusion collectSlides\nvar b;\n");
        // The slides are given under /x/, and the page and the slides are rebased to /show/.
        String page = new HTMLSlideShowHelper().build(new ArrayList<>(List.of("/x/s1.html", "/x/s2.html")), js.toString(), "/show/");
        assertTrue(page.contains("src=\"/show/cfslideshow.js"), page);
        assertTrue(page.contains("/cf_scripts/scripts/ajax/package/cfajax.js"));
        String script = Files.readString(js);
        // The marker becomes assignments indexed from zero, so s2.html, the second slide, is
        // slides[1] under the /show/ prefix.
        assertTrue(script.contains("slides[1] = \"/show/s2.html\";"), script);
        assertFalse(script.contains("// Start coldfusion collectSlides"));
        // a second build on the same file still gives the page
        assertTrue(new HTMLSlideShowHelper().build(new ArrayList<>(), js.toString(), "/show/").contains("src=\"/show/cfslideshow.js"));
        // A script path that does not exist throws JSFileNotFoundException.
        assertThrows(HTMLSlideShowHelper.JSFileNotFoundException.class,
                () -> new HTMLSlideShowHelper().build(new ArrayList<>(), tmp.resolve("none.js").toString(), "/"));
    }

    @Test
    void cacheHelpersThrowTheirTypedException() {
        CacheExceptions.InvalidProtocolException protocol = assertThrows(CacheExceptions.InvalidProtocolException.class,
                () -> CacheExceptions.throwInvalidProtocolException("protocol"));
        // The protocol value is kept in recurrenceType, and the directory error keeps its value,
        // not its attribute name, in attrValue.
        assertEquals("protocol", protocol.recurrenceType);
        CacheExceptions.DirectoryNotFoundException dir = assertThrows(CacheExceptions.DirectoryNotFoundException.class,
                () -> CacheExceptions.throwDirectoryNotFoundException("directory", "/none"));
        assertEquals("/none", dir.attrValue);
        assertThrows(CacheExceptions.InvalidAttributeException.class, () -> CacheExceptions.throwInvalidAttributeException("a", "v", "n"));
    }

    @Test
    void bundlesSortByNameThenVersion() {
        List<CFBundle> bundles = new ArrayList<>(List.of(new CFBundle("pdf", "10.0"), new CFBundle("Mail", "1.0"), new CFBundle("PDF", "9.0")));
        bundles.sort(new BundlesSort());
        // Expected order is Mail 1.0, PDF 9.0, pdf 10.0; the two PDF entries differ in both name
        // case and version, and 9.0 comes first even though "10.0" precedes "9.0" as text.
        assertEquals(List.of("Mail 1.0", "PDF 9.0", "pdf 10.0"), bundles.stream().map(b -> b.getName() + " " + b.getCurrentVersion()).toList());
    }

    @Test
    void matchCancellationTracksSuspendsAndCancels() throws Exception {
        MatchCancellation token = new MatchCancellation();
        // install returns the token that was set before it, which is null here because none was.
        assertNull(MatchCancellation.install(token));
        assertSame(token, MatchCancellation.current());
        // While suspended, there is no current token and the token's running time stands still: 20
        // ms of sleep must add less than 5 ms (5_000_000 ns).
        try (MatchCancellation.Suspension s = MatchCancellation.suspendCurrent()) {
            assertNull(MatchCancellation.current());
            long frozen = token.runningNanos();
            Thread.sleep(20);
            assertTrue(token.runningNanos() - frozen < 5_000_000);
        }
        // Closing the suspension puts the same token back as the current one.
        assertSame(token, MatchCancellation.current());
        token.cancel();
        assertTrue(token.isCancelled());
        // Installing null clears the current token.
        MatchCancellation.install(null);
        assertNull(MatchCancellation.current());
    }
}
