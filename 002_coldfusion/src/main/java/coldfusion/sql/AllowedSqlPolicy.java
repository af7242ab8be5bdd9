package coldfusion.sql;

import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Operation classification used by the SQL operation allow-list.
 * Returns {@code true} if the datasource {@code def} permits the operation whose first keyword
 * is {@code firstKeyword}.
 * <p>
 * Each known operation maps to a category; the gate asks the datasource's
 * {@code isCategoryAllowed(category)}. Keywords not known here are denied
 * unless an administrator lists them in the {@value #ALLOW_ADDITIONAL_KEYWORDS_PROP} system property,
 * which relaxes enforcement <em>JVM-wide</em>.
 */
final class AllowedSqlPolicy {

	private AllowedSqlPolicy() { // never instantiated
	}

	/**
	 * JVM system property holding extra allowed operation keywords, comma-separated
	 * (e.g. {@code -Dcoldfusion.sql.additionalAllowedSqlKeywords=SNAP,BAK}).
	 * Keywords are matched case-insensitively against the first keyword of an
	 * operation.
	 */
	public static final String ALLOW_ADDITIONAL_KEYWORDS_PROP = "coldfusion.sql.additionalAllowedSqlKeywords";

	/**
	 * Keys are lower-case because lookups lower-case the keyword first. call, exec and execute
	 * share one category, so a single datasource setting governs all three. merge and replace are
	 * absent, so they are allowed only through the opt-in set.
	 */
	private static final Map<String, String> CATEGORY = Map.ofEntries(
		Map.entry("select", "select"),
		Map.entry("insert", "insert"),
		Map.entry("update", "update"),
		Map.entry("delete", "delete"),
		Map.entry("drop", "drop"),
		Map.entry("create", "create"),
		Map.entry("alter", "alter"),
		Map.entry("grant", "grant"),
		Map.entry("revoke", "revoke"),
		Map.entry("call", "storedproc"),
		Map.entry("exec", "storedproc"),
		Map.entry("execute", "storedproc")
	);

	// Main write/SELECT verbs considered when classifying a WITH statement.
	private static final Set<String> MAIN_VERBS = Set.of(
		"select", "insert", "update", "delete", "merge", "replace");
	// A word preceded by one of these is a table reference (FROM ...) or a
	// JOIN target rather than the statement's verb.
	private static final Set<String> TABLE_REF_PREDECESSORS = Set.of(
		"from", "join"
	);
	// Keywords that can prefix another operation. Admitting one of them via
	// coldfusion.sql.additionalAllowedSqlKeywords effectively disables the
	// restriction, so a warning naming the keyword(s) is logged.
	private static final Set<String> STATEMENT_PREFIX_KEYWORDS = Set.of(
		"with", "if", "begin", "do", "set", "declare", "while", "prepare"
	);
	// JVM-scoped keywords added via ALLOW_ADDITIONAL_KEYWORDS_PROP. The
	// property is JVM-wide by nature, so it relaxes enforcement on every
	// restricted datasource.
	private static final Set<String> ADDITIONAL_ALLOWED_KEYWORDS = initAdditionalKeywords();

	// Runs once during class initialization. The try/catch keeps a fault in the one-time
	// warning below from breaking initialization (the parse already happened and is unaffected).
	private static Set<String> initAdditionalKeywords() {
		// The property is read once, when the class initializes, so later changes to it are not
		// seen by this JVM.
		Set<String> result = parseAdditionalKeywords(System.getProperty(ALLOW_ADDITIONAL_KEYWORDS_PROP));
		if (!result.isEmpty()) {
			try {
				logAdditionalKeywords(result);
			} catch (Throwable ignored) {
				// never let a logging fault abort static init
			}
		}
		return result;
	}

	private static void logAdditionalKeywords(Set<String> result) {
		CFLogs.SECURITY_LOG.warn("Allowed SQL restriction is relaxed JVM-wide by -D" + ALLOW_ADDITIONAL_KEYWORDS_PROP
				+ ": statements starting with " + result + " are permitted on restricted datasources.");
		// The TreeSet keeps the logged keyword list sorted, and copying into it leaves the
		// returned set untouched.
		Set<String> risky = new TreeSet<>(result);
		risky.retainAll(STATEMENT_PREFIX_KEYWORDS);
		if (!risky.isEmpty()) {
			CFLogs.SECURITY_LOG.warn("Allowed SQL opt-in keywords " + risky
					+ " can prefix any other operation and effectively disable the restriction.");
		}
	}

	// Parses the comma-separated system property value into trimmed, lower-cased
	// keywords. Package-private so behavior is unit-testable without touching JVM
	// properties.
	static Set<String> parseAdditionalKeywords(String prop) {
		Set<String> result = new HashSet<>();
		if (prop != null) {
			// Empty pieces are dropped, so "snap,,BAK, " yields {snap, bak}. A null property
			// yields an empty set.
			for (String kw : prop.split(",")) {
				String trimmed = kw.trim().toLowerCase(Locale.ROOT);
				if (!trimmed.isEmpty()) {
					result.add(trimmed);
				}
			}
		}
		return Collections.unmodifiableSet(result);
	}

	static boolean isOperationAllowed(DataSourceDef def, String firstKeyword) {
		return isOperationAllowed(def, firstKeyword, ADDITIONAL_ALLOWED_KEYWORDS);
	}

	// Package-private test seam: same decision with an injected additional-keyword set.
	static boolean isOperationAllowed(DataSourceDef def, String firstKeyword, Set<String> additionalKeywords) {
		// A null or empty keyword is always denied.
		if (firstKeyword == null || firstKeyword.isEmpty()) {
			return false;
		}
		// Locale.ROOT matches the lower-casing applied to the opt-in keywords, so the match does
		// not depend on the default locale.
		String kw = firstKeyword.toLowerCase(Locale.ROOT);
		String category = CATEGORY.get(kw);
		if (category == null) {
			// Unknown keyword: allow only if explicitly opted in.
			return additionalKeywords.contains(kw);
		}
		// A known keyword never reaches the opt-in set, so listing delete there, for example,
		// changes nothing.
		return def.isCategoryAllowed(category);
	}

	// Sentinel keyword reported in deny messages when a non-blank statement has
	// no recognizable leading keyword.
	static final String UNCLASSIFIED_STATEMENT = "[unclassified statement]";

	// Operation reported when the SQL contains a MySQL executable comment.
	static final String EXECUTABLE_COMMENT = "/*!";
	private static final String MYSQL_DIALECT = "mysql";

	/** A denied operation plus the dialect that proved it (surfaced in the error). */
	record Denial(String operation, String dialect) {}

	/**
	 * The first denied operation if any statement in {@code sql} would be rejected
	 * by the gate, or null when every statement is permitted. A non-blank statement
	 * without a leading keyword yields {@link #UNCLASSIFIED_STATEMENT}; an executable
	 * comment yields {@link #EXECUTABLE_COMMENT}.
	 */
	static Denial findDeniedOperation(String sql, DataSourceDef def) {
		SqlStatementParser.ScanResult scan = SqlStatementParser.scan(sql);
		if (scan.hasExecutableComment()) {
			return new Denial(EXECUTABLE_COMMENT, MYSQL_DIALECT);
		}
		// Statements are checked in gathered order, and only the first denial is reported.
		for (SqlStatementParser.Statement stmt : scan.statements()) {
			String denied = checkStatement(stmt, def);
			if (denied != null) {
				return new Denial(denied, stmt.dialect());
			}
		}
		return null;
	}

	/** Null = allowed; otherwise the denied operation keyword. */
	private static String checkStatement(SqlStatementParser.Statement stmt, DataSourceDef def) {
		String token = SqlStatementParser.firstKeyword(stmt.text());
		if (token.isEmpty()) {
			// A blank statement, such as the empty piece after a trailing ";", passes. Text that
			// starts with no letter, such as "@x = 1", is unclassified and denied.
			return stmt.text().isBlank() ? null : UNCLASSIFIED_STATEMENT;
		}
		if (WITH.equalsIgnoreCase(token)) { // classify a WITH statement by its main verb
			// The masked view hides literal content, so a verb inside a string is never taken.
			// Example: WITH t AS (SELECT 1) DELETE FROM x has select at depth 1 and delete at
			// depth 0, so it is judged as delete.
			List<Word> words = words(stmt.masked());
			String mainVerb = mainVerb(words);
			if (mainVerb == null) {
				// A WITH with no main verb at depth 0 is denied as "with" without consulting the
				// opt-in set.
				return WITH; // no main verb found
			}
			if (!isOperationAllowed(def, mainVerb)) {
				return mainVerb;
			}
			// Each CTE body's own verb, the first word after "AS (", must be allowed too:
			// WITH t AS (DELETE FROM x RETURNING id) SELECT * FROM t is judged as delete.
			for (int k = 0; k + 1 < words.size(); k++) {
				Word body = words.get(k + 1);
				if ("as".equals(words.get(k).text()) && body.depth() > words.get(k).depth() && !body.quoted()
						&& MAIN_VERBS.contains(body.text()) && !isOperationAllowed(def, body.text())) {
					return body.text();
				}
			}
			return null;
		}
		return isOperationAllowed(def, token) ? null : token;
	}

	private static final String WITH = "with";

	/** Effective verb of a WITH statement = its main write/SELECT verb. */
	private static String mainVerb(List<Word> words) {
		for (int k = 0; k < words.size(); k++) {
			Word w = words.get(k);
			// Words at depth above 0 lie inside CTE bodies. Quoted and qualified words are names,
			// not verbs.
			if (w.depth() != 0 || w.quoted() || w.reference())
				continue;
			if (MAIN_VERBS.contains(w.text()) && !isCteAlias(words, k) && !isTableReference(words, k)) {
				return w.text();
			}
		}
		return null;
	}

	// A CTE alias is followed by "AS" and a word inside a deeper parenthesis;
	// such a name is not the statement's verb.
	private static boolean isCteAlias(List<Word> words, int k) {
		// Example: in WITH update AS (SELECT ...), update is followed by as and then by select one
		// level deeper, so update is an alias.
		return k + 2 < words.size()
				&& "as".equals(words.get(k + 1).text())
				&& words.get(k + 2).depth() > words.get(k).depth();
	}

	// A word preceded by a table-introducing keyword is a table reference
	// (e.g. a table named update/delete), not statement syntax.
	private static boolean isTableReference(List<Word> words, int k) {
		// Example: in ... JOIN delete ON ..., the word after join is a table name.
		return k > 0 && TABLE_REF_PREDECESSORS.contains(words.get(k - 1).text());
	}

	private record Word(String text, int depth, boolean quoted, boolean reference) {}

	private static List<Word> words(String masked) {
		List<Word> out = new ArrayList<>();
		int n = masked.length();
		int depth = 0;
		int i = 0;
		while (i < n) {
			char c = masked.charAt(i);
			if (c == '(') {
				depth++;
				i++;
				continue;
			}
			if (c == ')') {
				// The clamp stops a stray ")" from leaving depth negative, which would make every
				// later word look nested and be skipped.
				depth = Math.max(0, depth - 1);
				i++;
				continue;
			}
			if (!Character.isLetter(c) && c != '_') {
				i++;
				continue;
			}
			int start = i;
			while (i < n && (Character.isLetterOrDigit(masked.charAt(i)) || masked.charAt(i) == '_')) {
				i++;
			}
			// Variables (@name) are skipped; qualified names (table.col) and delimited
			// identifiers ("Table", `t`, [t]) are flagged so they are not taken as verbs.
			char before = start > 0 ? masked.charAt(start - 1) : '\0';
			// i is already past the name here, so skipping it cannot loop.
			if (before == '@') {
				continue;
			}
			// A dot on either side marks a qualified name, so both parts of t.update are
			// references.
			boolean reference = before == '.' || (i < n && masked.charAt(i) == '.');
			// Quoted content arrives masked to identifier characters, so the opening quote sits
			// right before the word, as in "update" or [delete]. The '\0' used at the start
			// matches none of them.
			boolean quoted = "\"`[".indexOf(before) >= 0;
			out.add(new Word(masked.substring(start, i).toLowerCase(Locale.ROOT), depth, quoted, reference));
		}
		return out;
	}
}
