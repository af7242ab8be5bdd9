/*
 * Starts the server once on a temporary root whose lib/pathfilter.json holds an ordered list of
 * path rules, and takes the validation filter from it. The tests check each decision outcome
 * against files, missing files and a link built beside those rules. The folders and the filter are
 * static and shared by every test, and the server stops after all of them.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.security.CfDocumentPathFilter.PathDecision.Outcome;
import coldfusion.server.CFService;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CfDocumentPathFilterTest {

    @TempDir
    static Path tmp;
    static Path docs;
    static CfDocumentPathFilter filter;

    @BeforeAll
    static void start() throws Exception {
        Path root = Files.createDirectories(tmp.resolve("server/lib")).getParent();
        docs = Files.createDirectories(tmp.resolve("docs")).toRealPath();
        Files.createDirectories(docs.resolve("secret"));
        Files.writeString(docs.resolve("a.pdf"), "a");
        Files.writeString(docs.resolve("secret/s.pdf"), "s");
        Files.writeString(tmp.resolve("outside.pdf"), "o");
        // A link inside the allowed docs folder that leads to a file outside every rule.
        Files.createSymbolicLink(docs.resolve("link.pdf"), tmp.resolve("outside.pdf"));
        Files.createDirectories(tmp.resolve("q"));
        Files.writeString(tmp.resolve("q/b"), "b");
        Files.writeString(Files.createDirectories(tmp.resolve("my dir")).resolve("m.pdf"), "m");
        // Rules are split at semicolons: a deny for the secret folder, an allow for all of docs, a
        // literal q/a?b, and then the folder with a space in its name. The space after the last
        // separator does not stop that rule from matching.
        String rules = "!" + docs + "/secret/**;" + docs + "/**;" + tmp.toRealPath() + "/q/a?b; " + tmp.toRealPath() + "/my dir/**";
        Files.writeString(root.resolve("lib/pathfilter.json"), new JSONObject().put("documentaccesspaths", rules).toString());
        CFService.start(root.toString());
        filter = CfDocumentPathFilter.getFilterForValidation();
    }

    @AfterAll
    static void stop() throws Exception {
        CFService.stop();
    }

    @Test
    void rulesGiveAllowedMissingAndDenied() {
        assertEquals(Outcome.ALLOWED, filter.decide(docs + "/a.pdf", false).outcome());
        // The path matches an allow rule but no file exists there, and this is reported apart from
        // a denial.
        assertEquals(Outcome.MISSING, filter.decide(docs + "/new.pdf", false).outcome());
        // the deny rule comes first and wins over the allow rule below it
        assertEquals(Outcome.DENIED, filter.decide(docs + "/secret/s.pdf", false).outcome());
        // the trial edition is not the developer edition, so what no rule allows is denied
        assertEquals(Outcome.DENIED, filter.decide(tmp + "/outside.pdf", false).outcome());
        // a symlink is judged where it leads
        assertEquals(Outcome.DENIED, filter.decide(docs + "/link.pdf", false).outcome());
        // "?" is a plain character in a rule, not a regex quantifier
        assertEquals(Outcome.DENIED, filter.decide(tmp + "/q/b", false).outcome());
        // a space inside a rule is part of its path
        assertEquals(Outcome.ALLOWED, filter.decide(tmp + "/my dir/m.pdf", false).outcome());
    }

    @Test
    void traversalAndNulAreRefused() {
        // Normalised, this path would be docs/a.pdf, which is allowed. The denial shows that a ..
        // segment is refused rather than resolved.
        assertEquals(Outcome.DENIED, filter.decide(docs + "/secret/../a.pdf", false).outcome());
        assertEquals(Outcome.DENIED, filter.decide(docs + "/a.pdf\0.txt", false).outcome());
        assertEquals(Outcome.DENIED, filter.decide(docs + "/secret/%2e%2e/a.pdf", false).outcome());
        // A stray percent sign that is not a valid escape does not stop the encoded dots from
        // being caught.
        assertEquals(Outcome.DENIED, filter.decide(docs + "/%2e%2e/100%.pdf", false).outcome());
        // Fullwidth full stops, which Unicode compatibility normalisation turns into plain dots.
        assertEquals(Outcome.DENIED, filter.decide(docs + "/secret/\uff0e\uff0e/a.pdf", false).outcome());
    }

    @Test
    void underAnAllowedRootOnlyAnExplicitDenyRefuses() throws Exception {
        Path other = Files.createDirectories(tmp.resolve("other")).toRealPath();
        Files.writeString(other.resolve("e.txt"), "e");
        // The other folder matches no rule, yet its file is allowed as a descendant of the given
        // root.
        assertEquals(Outcome.ALLOWED, filter.decideDescendant(other, other + "/e.txt", false).outcome());
        assertEquals(Outcome.MISSING, filter.decideDescendant(other, other + "/new.txt", false).outcome());
        // The file does not exist, but the explicit deny is reported instead of MISSING.
        assertEquals(Outcome.DENIED, filter.decideDescendant(docs, docs + "/secret/new.pdf", false).outcome());
    }
}
