package coldfusion.security;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Function;

/**
 * Path validator for document access operations.
 *
 * <p>Paths must match the configured allowed paths. Input paths are resolved to their real form before they are
 * checked.
 */
public class CfDocumentPathFilter extends AbstractCfPathValidator {
    public static final String DOCUMENT_ACCESS_PATHS = "documentaccesspaths";
    /**
     * Volatile so the double-checked load in getOrLoadFilters publishes a fully built list.
     */
    private volatile List<Function<String, Status>> filters;

    // ---- Developer-mode policy plumbing ------------------------------------

    @Override
    public String getDefaultAllowedPaths() {
        // Developer edition allows all paths by default; other editions deny by default.
        return isDeveloperEdition() ? "**;" : "!*;";
    }

    /**
     * Developer edition loads through loadPathFilterWithCatchAllLast with the same allow-all
     * pattern as its default. Other editions use the inherited loading.
     */
    @Override
    public String loadPathFilter(String key) {
        if (isDeveloperEdition()) {
            return loadPathFilterWithCatchAllLast(key, "**;");
        }
        return super.loadPathFilter(key);
    }

    /**
     * True only when the license service reports Developer edition. With no license service, or on any error,
     * returns false.
     */
    boolean isDeveloperEdition() {
        // Any failure reports false, so the non-developer deny-all default applies.
        try {
            LicenseService licenseService = ServiceFactory.getLicenseService();
            if (licenseService == null) {
                return false;
            }
            return licenseService.isDeveloper();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reports whether a license service exists. Returns false on any error.
     */
    protected boolean isLicenseServiceAvailable() {
        try {
            return ServiceFactory.getLicenseService() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * When set, getFilterForValidation returns it in place of DEFAULT. Setting null restores
     * DEFAULT.
     */
    private static volatile CfDocumentPathFilter testInstance = null;

    public static CfDocumentPathFilter getFilterForValidation() {
        CfDocumentPathFilter f = testInstance;
        return f != null ? f : CfDocumentPathFilter.DEFAULT;
    }

    public static void setTestInstance(CfDocumentPathFilter instance) {
        testInstance = instance;
    }

    private static final CfDocumentPathFilter DEFAULT = new CfDocumentPathFilter();

    /**
     * Resolve a path to its real, allowlist-validated path. Returns the resolved path only when
     * all validation passes (sanitization, real-path resolution, allowlist); otherwise null.
     *
     * <p>On allow the returned path is the {@code toRealPath()} of an existing path, so the caller
     * can open the same path that was checked.
     *
     * @param filePath The file path to resolve
     * @param logFailure If true, log failures at WARN
     * @return the real Path to open, or null if the path is denied, does not exist, or fails any check
     */
    public Path resolveValidatedPath(String filePath, boolean logFailure) {
        if ((filePath == null) || filePath.isEmpty()) {
            return null;
        }

        // 1. Sanitization checks
        if (!super.passesSanitizationChecks(filePath, logFailure)) {
            return null;
        }

        // 2. Resolve real path (also rejects non-existent / broken symlink)
        Path realPath = resolveRealPath(filePath, logFailure);
        if (realPath == null) {
            return null;
        }

        // 3. Standard Allowlist Check (Filter Logic) against the real path
        Status status = checkInput(realPath.toString(), getOrLoadFilters());
        onValidationComplete(status, filePath, DOCUMENT_ACCESS_PATHS, logFailure);

        return (status == Status.ALLOWED) ? realPath : null;
    }

    /**
     * Resolve and validate a file under one allowed document root. Paths outside the root get the standard
     * allowlist check; paths under it are rejected only by an explicit deny.
     */
    public Path resolveValidatedDescendant(Path allowedRoot, String filePath, boolean logFailure) {
        if (allowedRoot == null || filePath == null || filePath.isEmpty()) {
            return null;
        }

        // 1. Sanitization checks
        if (!super.passesSanitizationChecks(filePath, logFailure)) {
            return null;
        }

        // 2. Resolve real path (also rejects non-existent / broken symlink)
        Path realPath = resolveRealPath(filePath, logFailure);
        if (realPath == null) {
            return null;
        }

        // 3. Paths outside the root get the standard allowlist check
        if (!realPath.startsWith(allowedRoot)) {
            Status status = checkInput(realPath.toString(), getOrLoadFilters());
            onValidationComplete(status, filePath, DOCUMENT_ACCESS_PATHS, logFailure);
            return (status == Status.ALLOWED) ? realPath : null;
        }

        // 4. Explicitly denied descendants under an allowed root must still fail; the first
        // matching filter decides.
        for (Function<String, Status> filter : getOrLoadFilters()) {
            Status status = filter.apply(realPath.toString());
            if (status == Status.REJECTED) {
                onValidationComplete(status, filePath, DOCUMENT_ACCESS_PATHS, logFailure);
                return null;
            }
            if (status == Status.ALLOWED) {
                return realPath;
            }
        }
        // No filter decided, so a path under the root is allowed.
        return realPath;
    }

    /**
     * The outcome of resolving a path: an allowed real path ready to open, an allowed-but-absent
     * location, or a denied path.
     */
    public record PathDecision(PathDecision.Outcome outcome, Path realPath) {
        /** The possible outcomes. */
        public enum Outcome {
            /** The path is allowed and exists; use {@link #realPath()}. */
            ALLOWED,
            /** The path passes the allowlist but does not exist: not denied. */
            MISSING,
            /** The path fails the allowlist (or errors): deny. */
            DENIED
        }

        /** True only for an allowed, existing path. */
        public boolean isAllowed() {
            return outcome == Outcome.ALLOWED;
        }

        /** True only for an allowlist-passing location that does not exist. */
        public boolean isMissing() {
            return outcome == Outcome.MISSING;
        }
    }

    /**
     * Resolve {@code filePath} and classify the outcome as allowed, missing or denied.
     *
     * @param filePath The file path to resolve
     * @param logFailure If true, log failures at WARN
     * @return the resolution outcome; {@link PathDecision#realPath()} is non-null iff allowed
     */
    public PathDecision decide(String filePath, boolean logFailure) {
        // A failed resolution may already have logged. The missing check below logs nothing.
        Path real = resolveValidatedPath(filePath, logFailure);
        if (real != null) {
            return new PathDecision(PathDecision.Outcome.ALLOWED, real);
        }
        // Not allowed: tell a missing but allowed path apart from a denied one.
        return new PathDecision(isAllowedButMissing(filePath)
                ? PathDecision.Outcome.MISSING : PathDecision.Outcome.DENIED, null);
    }

    public PathDecision decideDescendant(Path allowedRoot, String filePath, boolean logFailure) {
        // With no root, the standard allowlist applies.
        if (allowedRoot == null) {
            return decide(filePath, logFailure);
        }
        Path real = resolveValidatedDescendant(allowedRoot, filePath, logFailure);
        if (real != null) {
            return new PathDecision(PathDecision.Outcome.ALLOWED, real);
        }
        return new PathDecision(isAllowedButMissing(allowedRoot, filePath)
                ? PathDecision.Outcome.MISSING : PathDecision.Outcome.DENIED, null);
    }

    /**
     * Boolean form of {@link #resolveValidatedPath}. Callers that must distinguish missing from
     * denied use {@link #decide} instead.
     *
     * @param filePath The file path to check
     * @param logFailure If true, log failures at WARN (suitable for user input), otherwise DEBUG (for internal ops)
     * @return true if path passes all checks, false otherwise
     */
    @Override
    public boolean validatePath(String filePath, boolean logFailure) {
        return resolveValidatedPath(filePath, logFailure) != null;
    }

    /**
     * True when {@code filePath} passes sanitization and the allowlist but does not exist. Writes no validation
     * log entry.
     */
    boolean isAllowedButMissing(String filePath) {
        return isAllowedButMissing(null, filePath);
    }

    /** With a root, a missing path under it is allowed unless a rule denies it, as an existing one is. */
    boolean isAllowedButMissing(Path allowedRoot, String filePath) {
        // Sanitization runs with logging off, keeping this check silent.
        if ((filePath == null) || filePath.isEmpty() || !super.passesSanitizationChecks(filePath, false)) {
            return false;
        }
        try {
            // A relative path resolves against the working directory.
            Path abs = Paths.get(filePath).toAbsolutePath().normalize();
            // NOFOLLOW_LINKS: a broken symbolic link exists as a link, so it is not missing.
            if (Files.exists(abs, LinkOption.NOFOLLOW_LINKS)) {
                return false; // an existing path is not "missing"
            }
            // Walk to the deepest ancestor that exists, resolve its real path, and append the
            // remaining absent components, so the check sees the same form as toRealPath() would.
            Path ancestor = abs.getParent();
            while (ancestor != null && !Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS)) {
                ancestor = ancestor.getParent();
            }
            // No ancestor exists at all, not even a root.
            if (ancestor == null) {
                return false;
            }
            // E.g. /docs/link/new/a.pdf, with /docs/link pointing to /data, is checked as
            // /data/new/a.pdf.
            Path candidate = ancestor.toRealPath().resolve(ancestor.relativize(abs));
            // Under the allowed root, a path that no rule decides is allowed.
            Status undecided = allowedRoot != null && candidate.startsWith(allowedRoot) ? Status.ALLOWED : Status.REJECTED;
            return checkInput(candidate.toString(), getOrLoadFilters(), undecided) == Status.ALLOWED;
        } catch (IOException | RuntimeException e) {
            // On any failure, treat the path as not allowed-but-missing.
            return false;
        }
    }

    /**
     * Resolves a path to its real, symlink-free absolute form ({@code Path.toRealPath()}). A path that does not
     * exist, including a broken symbolic link, fails.
     *
     * @return the real path, or null when the path does not exist (or cannot be resolved).
     */
    private Path resolveRealPath(String filePath, boolean logFailure) {
        try {
            Path normalized = Paths.get(filePath).normalize();
            // Files.exists follows links, so a broken link reads as absent. isSymbolicLink then
            // tells the two messages apart.
            if (!Files.exists(normalized)) {
                logWarn(logFailure, Files.isSymbolicLink(normalized)
                        ? "Document path validation failed: broken symbolic link: " + filePath
                        : "Document path validation failed: path does not exist: " + filePath);
                return null;
            }
            try {
                return normalized.toRealPath();
            } catch (IOException e) {
                logWarn(logFailure, "Document path validation failed: could not resolve real path for: " + filePath
                        + " (" + e.getMessage() + ")");
                return null;
            }
        } catch (Exception e) {
            logWarn(logFailure, "Document path validation failed: invalid path: " + filePath + " (" + e.getMessage() + ")");
            return null;
        }
    }

    /**
     * Lazy-load document access filters using double-checked locking.
     *
     * @return Cached or newly created document access filters
     */
    private List<Function<String, Status>> getOrLoadFilters() {
        List<Function<String, Status>> result = filters;
        if (result == null) {
            synchronized (this) {
                result = filters;
                if (result == null) {
                    // Loaded once per instance. The trailing ";" terminates the last entry, and
                    // later changes to the configured paths are not seen by this instance.
                    String filterInputs = loadPathFilter(DOCUMENT_ACCESS_PATHS) + ";";
                    result = createFilters(filterInputs);
                    filters = result;
                }
            }
        }
        return result;
    }
}
