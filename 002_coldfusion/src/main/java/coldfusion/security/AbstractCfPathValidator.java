package coldfusion.security;

import coldfusion.log.CFLogs;
import coldfusion.server.CFService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Abstract base class for validating paths against configurable allow-lists and block-lists.
 * It provides common functionality for loading filter rules, parsing JSON configuration, 
 * creating matching predicates, and performing standard sanitization checks (e.g., against
 * null bytes and directory traversal).
 *
 * Subclasses must implement {@link #validatePath(String, boolean)} to supply the concrete 
 * business logic for evaluating a specific path.
 */
public abstract class AbstractCfPathValidator {

    /** The absolute path to the main ColdFusion path filter configuration file. */
    public static final String PATH_FILTER_FILE = CFService.getLibPath() + File.separator
            + "pathfilter.json";
    
    /**
     * These characters are escaped with a backslash when a rule becomes a regex. '*' is absent
     * because it is translated into a wildcard instead.
     */
    private static final String REGEX_SPECIAL_CHARS = "\\.^$[](){}+|?";

    /** Compiled pattern to detect null bytes (\x00) which are often used in injection attacks. */
    protected static final Pattern NULL_BYTE_PATTERN = Pattern.compile("\\x00");
    
    /** Compiled pattern to detect basic directory traversal sequences (../ or ..\). */
    protected static final Pattern TRAVERSAL_PATTERN = Pattern.compile("(^|[\\\\/])\\.\\.($|[\\\\/])");

    /**
     * Represents the validation state for a given path against a set of filter rules.
     */
    public static enum Status {
        /** No rules matched the path; evaluation is inconclusive at this stage. */
        UNDECIDED,
        /** The path matched an explicit ALLOW rule. */
        ALLOWED,
        /** The path matched an explicit REJECT/BLACKLIST rule, or fell through to default deny. */
        REJECTED  
    }

    /** Jackson mapper used for parsing the filter configuration. */
    protected ObjectMapper jsonMapper = new ObjectMapper();
    
    /** Filter string that allows every path. */
    protected static final String DEVELOPER_ALLOW_ALL = "**;";

    /**
     * The core routine for actually validating a target path.
     *
     * @param pathToValidate The path to validate
     * @param shouldLog      Whether failures are logged
     * @return true if the path is deemed safe and allowed to proceed
     */
    public abstract boolean validatePath(String pathToValidate, boolean shouldLog);

    /**
     * Parses a raw semi-colon delimited string rule set into executable predicate functions.
     * Accepts both ALLOW-list (default) and BLACKLIST (! prefix) forms.
     *
     * @param filterString The raw configuration string (e.g., "/var/www/;!/var/www/config")
     * @return A list of filter functions capable of evaluating incoming paths
     */
    public List<Function<String, Status>> createFilters(String filterString) {
        List<Function<String, Status>> filters = new ArrayList<>();
        // split drops trailing empty strings, and blank entries are skipped below, so "a;;b;"
        // gives two rules.
        String[] filterArray = filterString.split(";");

        for (String filter : filterArray) {
            filter = filter.trim();
            if (filter.isEmpty()) {
                continue;
            }

            boolean isBlacklist = filter.startsWith("!");
            String filterPath = isBlacklist ? filter.substring(1) : filter;

            // Normalize the filter pattern first to resolve relative paths while preserving
            // glob wildcards. This handles patterns like "dir/../" -> "" or "a/../b" -> "b"
            String normalizedFilterPath = normalizeFilterPath(filterPath);

            // Each rule yields two predicates, one with forward slashes and one with backslashes,
            // so it matches either separator style. The replaceAll patterns match a single
            // separator character.
            String linuxPath = normalizedFilterPath.replaceAll("\\\\", "\\/");
            String windowsPath = normalizedFilterPath.replaceAll("\\/", "\\\\");

            if (isBlacklist) {
                filters.add(path -> matchesFilter(path, linuxPath) ? Status.REJECTED : Status.UNDECIDED);
                filters.add(path -> matchesFilter(path, windowsPath) ? Status.REJECTED : Status.UNDECIDED);
            } else {
                filters.add(path -> matchesFilter(path, linuxPath) ? Status.ALLOWED : Status.UNDECIDED);
                filters.add(path -> matchesFilter(path, windowsPath) ? Status.ALLOWED : Status.UNDECIDED);
            }
        }
        return filters;
    }

    /**
     * Normalizes a path filter pattern while preserving glob wildcards (* and **).
     * This allows relative segments like "dir/../" to be resolved.
     *
     * @param filterPath the filter pattern to normalize (may contain * or **)
     * @return the normalized pattern with relative paths resolved
     */
    protected String normalizeFilterPath(String filterPath) {
        // Save wildcard characters as placeholders before normalization
        // Use distinctly weird placeholders that are unlikely to occur in real files/paths
        String placeholder = "__DOUBLE_STAR__";
        String singlePlaceholder = "__SINGLE_STAR__";
        
        // "**" must be replaced before "*", or each of its stars would become a single
        // placeholder. The placeholders keep '*', which Paths.get rejects on Windows, out of
        // normalization.
        String pathToNormalize = filterPath
            .replace("**", placeholder)
            .replace("*", singlePlaceholder);

        try {
            // Determine if the path looks like a UNC or Windows path
            boolean isUncPath = pathToNormalize.startsWith("\\\\");
            // matches() needs the whole string to be a bare drive such as "C:". "C:/x" with no
            // backslash therefore takes the Linux-style branch.
            boolean isWindowsPath = pathToNormalize.contains("\\") || pathToNormalize.matches("^[A-Za-z]:");
            
            // UNC filters skip normalization, so any ".." segments in them stay as written.
            if (isUncPath) {
                // For UNC paths (\\server\share\...), preserve the leading backslashes
                // Replace placeholders back and return without normalization
                String result = pathToNormalize
                    .replace(placeholder, "**")
                    .replace(singlePlaceholder, "*");
                return result;
            }
            
            if (isWindowsPath) {
                // Normalize using Windows-style separators
                String unixStylePath = pathToNormalize.replace("\\", "/");
                // For example, "C:\a\..\b" becomes "C:/a/../b", normalizes to "C:/b", and is
                // returned as "C:\b". A trailing separator is dropped, so "/var/www/" becomes
                // "/var/www" and matches only that exact path.
                Path normalized = Paths.get(unixStylePath).normalize();
                String normalizedStr = normalized.toString().replace("/", "\\");
                // Replace placeholders back
                normalizedStr = normalizedStr.replace(placeholder, "**").replace(singlePlaceholder, "*");
                return normalizedStr;
            } else {
                // Linux-style path
                Path normalized = Paths.get(pathToNormalize).normalize();
                String normalizedStr = normalized.toString();
                // Replace placeholders back
                normalizedStr = normalizedStr.replace(placeholder, "**").replace(singlePlaceholder, "*");
                return normalizedStr;
            }
        } catch (Exception e) {
            // If normalization fails, return the original path
            // This handles cases like paths with invalid characters
            CFLogs.SERVER_LOG.warn("Could not normalize filter path '" + filterPath + "': " + e.getMessage());
            // The fallback returns the rule as written, with its wildcards intact.
            return filterPath;
        }
    }

    /**
     * Converts a shell-wildcard pattern into a regex built with a StringBuilder and matches
     * the normalized path against it.
     * Supports single-level wildcards (*) and multi-directory wildcards (**).
     *
     * @param path       The target path string under test
     * @param filterPath The filter rule string
     * @return true if the normalized 'path' matches 'filterPath'
     */
    public boolean matchesFilter(String path, String filterPath) {
        // The tested path is normalized too, so "/a/b/../c" is matched as "/a/c". An
        // InvalidPathException from Paths.get is not caught here and reaches the caller.
        Path normalizedPath = Paths.get(path).normalize();
        
        StringBuilder regex = new StringBuilder(filterPath.length() * 2);
        regex.append("^");
        
        // Manual ant-style match building
        char[] chars = filterPath.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '*' && i + 1 < chars.length && chars[i + 1] == '*') {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/\\\\]+");
            } else if (REGEX_SPECIAL_CHARS.indexOf(c) >= 0) {
                regex.append('\\').append(c);
            } else {
                regex.append(c);
            }
        }
        
        regex.append("$");
        
        // The regex is rebuilt and recompiled on every call.
        return normalizedPath.toString().matches(regex.toString());
    }

    /**
     * Iterates through sequentially loaded rules, returning upon the first definitive verdict.
     * If no rule hits, falls back to REJECTED to enforce reliable security-by-default.
     *
     * @param filePath The path context string
     * @param filters  List of generated compiled predicates representing filters matching this key
     * @return The final Status evaluation (typically ALLOWED or REJECTED)
     */
    public Status checkInput(String filePath, List<Function<String, Status>> filters) {
        return checkInput(filePath, filters, Status.REJECTED);
    }

    /** As above, with the status given when no rule decides. */
    Status checkInput(String filePath, List<Function<String, Status>> filters, Status undecided) {
        Optional<Status> statusOfFilter = filters.stream()
                .map(f -> f.apply(filePath))
                .filter(s -> s != Status.UNDECIDED)
                .findFirst();

        // An empty rule list, or one where no rule matches, gives the undecided status.
        return statusOfFilter.orElse(undecided);
    }

    /**
     * Reads path filter values from <code>pathfilter.json</code> and appends them to the
     * default allowed paths.
     *
     * @param key The dot-separated JSON key of the filter
     * @return The semi-colon string mapped from JSON, or the defaults if missing.
     */
    public String loadPathFilter(String key) {
        File file = new File(PATH_FILTER_FILE);
        if (!file.exists() || file.isDirectory()) {
            // When the file is absent, only the defaults apply and nothing is logged.
            return getDefaultAllowedPaths();
        }

        String pathsFromFile = parseFilterFile(file, key);
        if (pathsFromFile.isEmpty()) {
            logNoPathsWarning(key);
            return getDefaultAllowedPaths();
        }

        // No separator is added here, so a non-empty default string must end with ";". The base
        // defaults are "", which makes the result just the file's entries.
        return getDefaultAllowedPaths() + pathsFromFile;
    }

    /**
     * Like {@link #loadPathFilter(String)} but ensures paths from pathfilter.json are checked
     * BEFORE a catch-all rule. The catch-all is appended at the END of the returned string.
     * <p>
     * This is needed because the underlying filter evaluation is first-match-wins, so a broad
     * catch-all (e.g. <code>**;</code>) must come last for pathfilter.json entries to take
     * precedence.
     *
     * @param key      JSON key to read from pathfilter.json
     * @param catchAll rule to append last (e.g. <code>"**;"</code>)
     * @return filter string with pathfilter.json entries first, catchAll last
     */
    protected String loadPathFilterWithCatchAllLast(String key, String catchAll) {
        // Normalize catchAll to always end with semicolon for consistent splitting
        String normalizedCatchAll = catchAll.endsWith(";") ? catchAll : catchAll + ";";

        File file = new File(PATH_FILTER_FILE);
        if (!file.exists() || file.isDirectory()) {
            return normalizedCatchAll;
        }

        String pathsFromFile = parseFilterFile(file, key);
        if (pathsFromFile.isEmpty()) {
            logNoPathsWarning(key);
            return normalizedCatchAll;
        }

        // Ensure file paths end with semicolon separator before catchAll
        String separator = pathsFromFile.endsWith(";") ? "" : ";";
        // For example, file entries "/a;/b" with catchAll "**" give "/a;/b;**;".
        return pathsFromFile + separator + normalizedCatchAll;
    }

    /**
     * Returns the base paths allowed regardless of external configuration.
     * By default, returns empty, so only paths from JSON are allowed.
     * 
     * @return A semi-colon delimited string of absolute paths, or empty string.
     */
    public String getDefaultAllowedPaths() {
        return "";
    }

    /**
     * Traverses down the JSON graph using the dot-separated key to extract the filter string.
     * 
     * @param file The JSON filter file object
     * @param key  The dot-separated key (e.g. "server.path")
     * @return The matching semi-colon filter string with whitespace removed
     */
    protected String parseFilterFile(File file, String key) {
        try {
            JsonNode rootNode = jsonMapper.readTree(file);
            JsonNode targetNode = rootNode;
            String[] keyParts = key.split("\\.");

            for (String part : keyParts) {
                if (targetNode == null) {
                    break;
                }
                // A missing key part makes targetNode null, which later yields "".
                targetNode = targetNode.get(part);
            }

            String pathsFromJson = (targetNode != null) ? targetNode.asText("") : "";
            // Whitespace around the entries is removed; inside an entry, as in "/my dir/a", it stays.
            return pathsFromJson.replaceAll("\\s*;\\s*", ";").trim();
        } catch (IOException e) {
            // Malformed JSON also lands here as an IOException. The caller then gets "", logs the
            // no-paths warning, and falls back.
            logParseError(e);
            return "";
        }
    }

    /**
     * Hook for subclasses to specialize logging when no paths are found for a key.
     * 
     * @param key The JSON key without paths
     */
    protected void logNoPathsWarning(String key) {
        CFLogs.SERVER_LOG.warn("No paths found for key '" + key + "' in pathfilter.json");
    }

    /**
     * Hook for subclasses to specialize logging when the JSON file can't be read.
     * 
     * @param e The exception that prevented parsing of the JSON rules
     */
    protected void logParseError(IOException e) {
        CFLogs.SERVER_LOG.error("Error reading path filter JSON file: " + e.getMessage());
    }

    /**
     * Checks a raw path for common manipulation attacks:
     * Rejects payloads possessing null characters (often C-style truncation tricks).
     * Rejects sequences containing directory traversals (../ or ..\), also URL-encoded ones.
     *
     * @param path       The path to check
     * @param shouldLog  Whether failures are logged
     * @return true if the path passes the baseline checks.
     */
    protected boolean passesSanitizationChecks(String path, boolean shouldLog) {
        // Null bytes
        if (NULL_BYTE_PATTERN.matcher(path).find()) {
            // This check runs on the raw path, before any normalization.
            logWarn(shouldLog, "Document path validation failed: null byte detected in path");
            return false;
        }

        // Traversal after Unicode normalization
        String normalized = Normalizer.normalize(path, Normalizer.Form.NFKC);
        
        // NFKC maps compatibility forms to ASCII, for example fullwidth U+FF0E to "." and U+FF0F
        // to "/". Traversal spelled with those characters is therefore caught as "../".
        if (TRAVERSAL_PATTERN.matcher(normalized).find()) {
            logWarn(shouldLog, "Document path validation failed: directory traversal detected in path: " + path);
            return false;
        }

        // This runs on the NFKC result: "%2e%2e%2f" decodes once to "../" and fails here.
        if (containsEncodedTraversal(normalized)) {
            logWarn(
                    shouldLog,
                    "Document path validation failed: encoded directory traversal detected in path: " + path);
            return false;
        }

        return true;
    }

    /**
     * Checks if a path contains encoded traversal patterns that might bypass basic checks.
     */
    private static boolean containsEncodedTraversal(String path) {
        try {
            // URLDecoder also turns "+" into a space. A malformed escape such as "%zz" is kept as
            // it is written, and the escapes around it are still decoded.
            String decoded = URLDecoder.decode(path.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), StandardCharsets.UTF_8.name());
            
            // If the decoded version is different and contains traversal patterns,
            // it's likely an encoding attack
            if (!decoded.equals(path) && TRAVERSAL_PATTERN.matcher(decoded).find()) {
                return true;
            }
            
            return false;
        } catch (Exception e) {
            // Only the charset lookup can fail here
            return false;
        }
    }

    /**
     * Logging wrapper that never throws.
     */
    protected void logWarn(boolean shouldLog, String msg) {
        if (!shouldLog) {
            return;
        }
        // Throwable is caught so that a logging failure never changes a validation result.
        try {
            CFLogs.SERVER_LOG.warn(msg);
        } catch (Throwable t) {
            // swallow - never fail for logging
        }
    }

    /**
     * Logs a hint on how to allow a path when it was rejected.
     *
     * @param status     The validation result
     * @param filePath   The validated path
     * @param key        The JSON key of the filter
     * @param shouldLog  Whether to log
     */
    protected void onValidationComplete(Status status, String filePath, String key, boolean shouldLog) {
        // Only a logged rejection gets the hint; allowed paths and silent checks log nothing.
        if (status == Status.REJECTED && shouldLog) {
            CFLogs.SERVER_LOG.info("Path '" + filePath + "' is not in the allowed list for key '" + key
                    + "' in pathfilter.json. "
                    + "Add this path to <ColdFusion-install>/lib/pathfilter.json to allow access.");
        }
    }

}
