package coldfusion.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Dialect-aware lexer for the SQL operation gate. Splits one source string into
 * {@linkplain Statement statements} (each with a verbatim string and a "masked" view with comments
 * blanked and quoted content hidden) by lexing under the quoting/comment rules of each applicable
 * dialect profile. The statements found under all profiles are gathered together, so a statement
 * boundary seen by any dialect is checked.
 * <p>
 * Stateless: each scan builds fresh per-call state, so nothing is shared between invocations.
 */
final class SqlStatementParser {
	private SqlStatementParser() {} // never instantiated

	/**
	 * One source statement in two forms: the text with comments replaced by a single space, and
	 * a masked copy (built in lock step) in which string literals are emptied and quoted
	 * identifier content is reduced to identifier characters, so that {@link AllowedSqlPolicy}
	 * never matches an operation name inside a literal.
	 * <p>
	 * Each carries the dialect profile that produced it ({@link #dialect}) so a gate deny message names
	 * the dialect that proved the rejection. Equality ignores the dialect.
	 */
	record Statement(String text, String masked, String dialect) {
		@Override public boolean equals(Object o) {
			// Equality leaves out the dialect so that the set in scan keeps one copy of a
			// statement several profiles produced. The first profile to add it supplies the
			// reported dialect.
			return o instanceof Statement s && text.equals(s.text) && masked.equals(s.masked);
		}
		@Override public int hashCode() {
			// This must stay consistent with equals and so also leaves out the dialect.
			return 31 * text.hashCode() + masked.hashCode();
		}
	}

	/**
	 * Statements gathered under each profile, plus whether any profile saw an executable comment.
	 */
	record ScanResult(List<Statement> statements, boolean hasExecutableComment) {}

	// Lexical features that differ across dialects. A profile enables any
	// feature it needs; the features are otherwise independent.
	private enum LexFeature {
		HASH_COMMENT, // '#' starts a line comment (MySQL)
		BACKSLASH_ESCAPES, // '\\' escapes inside quotes (MySQL)
		DASH_NEEDS_SPACE, // -- is a line comment only when followed by whitespace (MySQL)
		NESTED_COMMENTS, // block comments nest (T-SQL, PostgreSQL)
		DOLLAR_QUOTES, // $tag$...$tag$ dollar-quoted bodies (PostgreSQL)
		E_STRINGS, // E'...' backslash-escape strings (PostgreSQL)
		BRACKET_IDENTIFIERS, // [name] delimited identifiers (T-SQL)
		EXEC_COMMENTS, // MySQL executable comment /*! ... */ run by the server
		Q_QUOTES // q'<delim>...<delim>' alternative-quoting literals whose
				          // body is verbatim (Oracle)
	}

	private record Profile(String name, Set<LexFeature> features) {
		boolean has(LexFeature f) { return features.contains(f); }
	}

	private static Profile profile(String name, LexFeature... features) {
		Set<LexFeature> set = EnumSet.noneOf(LexFeature.class);
		for (LexFeature f : features) set.add(f);
		return new Profile(name, set);
	}

	private static final Profile MYSQL = profile("mysql",
		LexFeature.HASH_COMMENT, LexFeature.BACKSLASH_ESCAPES, LexFeature.DASH_NEEDS_SPACE, LexFeature.EXEC_COMMENTS);
	private static final Profile POSTGRES = profile("postgresql",
		LexFeature.NESTED_COMMENTS, LexFeature.DOLLAR_QUOTES, LexFeature.E_STRINGS);
	private static final Profile MSSQL = profile("sqlserver",
		LexFeature.NESTED_COMMENTS, LexFeature.BRACKET_IDENTIFIERS);
	private static final Profile ORACLE = profile("oracle", LexFeature.Q_QUOTES);
	private static final Profile ANSI = profile("ansi");

	/**
	 * Order matters: mysql runs first, so an executable comment ends the scan early, and its
	 * dialect wins when later profiles produce equal statements.
	 */
	private static final List<Profile> PROFILES = List.of(MYSQL, POSTGRES, MSSQL, ORACLE, ANSI);
	// Buffer-size seed only: StringBuilder grows past it; the cap just stops a large input
	// from eagerly allocating a big char buffer per profile.
	private static final int MAX_INITIAL_CAPACITY = 8192;

	/**
	 * Lex {@code sql} under every applicable dialect. A profile lexes only when one of its features'
	 * trigger characters appears in the text (a {@code #} for MySQL, a {@code [} for SQL Server and
	 * so on); the featureless {@code ansi} profile always runs. The statements from every scan are
	 * gathered without duplicates; scanning stops at the first profile that saw an executable
	 * comment. Null input is treated as empty.
	 */
	static ScanResult scan(String sql) {
		String s = (sql == null) ? "" : sql;
		// Insertion order is kept, so statements appear per profile in PROFILES order, each only
		// where first seen.
		Set<Statement> all = new LinkedHashSet<>(); // de-duped
		boolean sawExec = false;

		for (Profile p : PROFILES) {
			if (!profileApplies(p, s)) continue;
			Lexer lexer = new Lexer(s, p, all);
			lexer.run();
			if (lexer.sawExec) {
				sawExec = true;
				// Once an executable comment is seen, the SQL is denied regardless, so further
				// profiles would add nothing.
				break;
			}
		}
		return new ScanResult(new ArrayList<>(all), sawExec);
	}

	/** A profile runs when any of its gating features appears in the text. Any profile without one (ansi) always runs. */
	private static boolean profileApplies(Profile p, String sql) {
		// Every lexer branch a feature enables needs that feature's trigger text. Without any
		// trigger, a profile would yield the same statements as ansi.
		for (LexFeature f : p.features()) if (featureTrigger(f, sql)) return true;
		return p.features().isEmpty();
	}

	private static boolean featureTrigger(LexFeature f, String sql) {
		return switch (f) {
			case HASH_COMMENT -> sql.indexOf('#') >= 0;
			case BACKSLASH_ESCAPES -> sql.indexOf('\\') >= 0;
			case DASH_NEEDS_SPACE -> sql.contains("--");
			case NESTED_COMMENTS -> sql.contains("/*");
			case EXEC_COMMENTS -> sql.contains("/*");
			case DOLLAR_QUOTES -> sql.indexOf('$') >= 0;
			case BRACKET_IDENTIFIERS -> sql.indexOf('[') >= 0;
			case E_STRINGS -> hasPrefixedQuote(sql, 'e', 'E');
			case Q_QUOTES -> hasPrefixedQuote(sql, 'q', 'Q');
		};
	}

	/** True when a quote immediately follows one of the given marker characters (an Oracle q- or E-string). */
	private static boolean hasPrefixedQuote(String sql, char lo, char hi) {
		// The loop starts at 1 because a quote at index 0 has no prefix character.
		for (int i = 1; i < sql.length(); i++) {
			if (sql.charAt(i) == '\'') {
				char b = sql.charAt(i - 1);
				if (b == lo || b == hi) return true;
			}
		}
		return false;
	}

	/** Test seam: split with the MySQL profile. */
	static List<String> splitTopLevelStatementsMySqlForTest(String sql) {
		List<Statement> stmts = new ArrayList<>();
		new Lexer((sql == null) ? "" : sql, MYSQL, stmts).run();
		List<String> out = new ArrayList<>(stmts.size());
		for (Statement s : stmts) out.add(s.text());
		return out;
	}

	/** The leading SQL keyword (used for classification). */
	static String firstKeyword(String stmt) {
		if (stmt == null) return "";
		int n = stmt.length();
		int i = 0;
		while (i < n && isLeadingNoise(stmt.charAt(i))) i++;
		int start = i;
		while (i < n && Character.isLetter(stmt.charAt(i))) i++;
		// Only letters are taken. For example, "  (SELECT" gives SELECT, "{call p}" gives call and
		// "?= CALL p" gives CALL. A first non-noise character that is not a letter gives "".
		return stmt.substring(start, i);
	}

	/**
	 * Characters skipped before the leading keyword: whitespace plus the openers a statement can carry
	 * ahead of its verb. A {@code (} covers a parenthesized SELECT; {@code {} the
	 * {@code {call ...}} wrapper; {@code ?} and {@code =} a {@code ? = CALL} return capture.
	 */
	private static boolean isLeadingNoise(char c) {
		return Character.isWhitespace(c) || c == '(' || c == '{' || c == '?' || c == '=';
	}

	private static boolean isIdentPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** Single-pass scanner for one profile. Owns the growing statement and its masked twin. */
	private static final class Lexer {
		private final String sql;
		private final Profile p;
		private final int n;
		private final Collection<Statement> out;
		private final StringBuilder cur;
		private final StringBuilder masked;
		private int i;
		private boolean sawExec;

		Lexer(String sql, Profile p, Collection<Statement> sink) {
			this.sql = (sql == null) ? "" : sql;
			this.p = p;
			this.n = this.sql.length();
			this.out = sink;
			cur = new StringBuilder(Math.min(n, MAX_INITIAL_CAPACITY));
			masked = new StringBuilder(Math.min(n, MAX_INITIAL_CAPACITY));
		}

		void run() {
			int execDepth = 0;
			while (i < n) {
				char c = sql.charAt(i);

				// MySQL executable comment /*! ... */ (optionally /*M! ..., with version digits): its body
				// is real SQL the server runs. Only the delimiters are stripped and the body is lexed.
				// The caller denies any SQL in which this was seen.
				if (p.has(LexFeature.EXEC_COMMENTS) && c == '/' && peek(1) == '*' && isExecOpener(i + 2)) {
					i += 2; // "/*"
					if (sql.charAt(i) != '!') i++; // an 'M' sits before the '!'
					i++; // skip '!'
					while (i < n && Character.isDigit(sql.charAt(i))) i++;
					execDepth++;
					// The body's statements are still gathered, so they are lexed under this
					// profile as well.
					sawExec = true;
					blank();
					continue;
				}
				// Close an executable comment.
				if (execDepth > 0 && c == '*' && peek(1) == '/') {
					i += 2;
					execDepth--;
					blank();
					continue;
				}
				// Block comment: removed and replaced by a single space in both views.
				if (c == '/' && peek(1) == '*') {
					skipBlockComment();
					blank(); // a ; inside the comment does not split
					continue;
				}
				// Profiles without DASH_NEEDS_SPACE treat any -- as a comment. Because every
				// profile's statements are gathered, 1--1 is checked under both readings.
				if (c == '-' && peek(1) == '-'
						&& (!p.has(LexFeature.DASH_NEEDS_SPACE) || dashCommentFollows())) {
					skipLine(); // a ; inside the comment does not split
					blank();
					continue;
				}
				if (p.has(LexFeature.HASH_COMMENT) && c == '#') {
					skipLine();
					blank();
					continue;
				}

				// Single-quoted literal, or an Oracle q-quote literal q'<delim>...<delim>'.
				if (c == '\'') {
					if (p.has(LexFeature.Q_QUOTES) && isQQuoteStart()) {
						readQQuote();
						continue;
					}
					// Precedence makes this BACKSLASH_ESCAPES || (E_STRINGS && isEStringPrefix()).
					// Backslashes escape in every mysql string, but under postgresql only in
					// E'...' strings.
					readQuoted('\'', p.has(LexFeature.BACKSLASH_ESCAPES) || p.has(LexFeature.E_STRINGS) && isEStringPrefix(), true); // literal
					continue;
				}
				// Double-quoted and backtick-quoted content is reduced to identifier characters in the
				// masked view so it can be recognized as a quoted word.
				if (c == '"') {
					readQuoted('"', p.has(LexFeature.BACKSLASH_ESCAPES), false);
					continue;
				}
				if (c == '`') {
					readQuoted('`', false, false);
					continue;
				}
				if (p.has(LexFeature.BRACKET_IDENTIFIERS) && c == '[') {
					readBracketIdentifier();
					continue;
				}
				if (p.has(LexFeature.DOLLAR_QUOTES) && c == '$' && readDollarQuoted())
					continue;

				if (c == ';') {
					// Empty statements are emitted too, as in ";;", and the policy lets blank ones
					// pass.
					flush(); // statement terminator (a ; inside any comment or quote was consumed above)
					i++;
					continue;
				}

				cur.append(c);
				masked.append(c);
				i++;
			}
			// This always emits, so empty input still yields one empty statement.
			flush(); // trailing statement
		}

		private char peek(int offset) {
			int idx = i + offset;
			return (idx < n) ? sql.charAt(idx) : '\0';
		}

		/** Replace a comment or delimiter with exactly one space in both views so words stay separated. */
		private void blank() {
			cur.append(' ');
			masked.append(' ');
		}

		/** Emit the statement built from the current builders and reset them. */
		private void flush() {
			out.add(new Statement(cur.toString(), masked.toString(), p.name()));
			cur.setLength(0);
			masked.setLength(0);
		}

		/** Whether the text at {@code idx}, just after a comment opener, is {@code !} or {@code M!} (either case). */
		private boolean isExecOpener(int idx) {
			if (idx >= n) return false;
			char a = sql.charAt(idx);
			if (a == '!') return true;
			// MariaDB's versioned comment form: its version digits are matched by the skip loop.
			return (a == 'M' || a == 'm') && idx + 1 < n && sql.charAt(idx + 1) == '!';
		}

		private void skipBlockComment() {
			i += 2; // "/*"
			if (p.has(LexFeature.NESTED_COMMENTS)) {
				int depth = 1;
				while (i < n && depth > 0) {
					if (sql.charAt(i) == '/' && peek(1) == '*') {
						depth++;
						i += 2;
					} else if (sql.charAt(i) == '*' && peek(1) == '/') {
						depth--;
						i += 2;
					} else i++;
				}
			} else {
				while (i + 1 < n && !(sql.charAt(i) == '*' && sql.charAt(i + 1) == '/')) i++;
				// An unterminated comment consumes the rest of the input, and the clamp keeps i at
				// n.
				i = Math.min(i + 2, n);
			}
		}

		// -- needs a following space/control char (or to be at end of
		// input) to start a comment under MySQL -- 1--1 is ordinary arithmetic.
		private boolean dashCommentFollows() {
			// The end of input counts as a space, so a trailing "--" is a comment.
			if (i + 2 >= n) return true;
			char d = sql.charAt(i + 2);
			return Character.isWhitespace(d) || Character.isISOControl(d);
		}

		/**
		 * Scanning stops at the line break, not past it. The break is then copied as an ordinary
		 * character and keeps words separated.
		 */
		private void skipLine() {
			while (i < n && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') i++;
		}

		private boolean isEStringPrefix() {
			if (i == 0) return false;
			char e = sql.charAt(i - 1);
			// The E must not end a longer word. In SOME'x', the E of SOME is not a prefix.
			return (e == 'E' || e == 'e') && (i == 1 || !isIdentPart(sql.charAt(i - 2)));
		}

		/** Quoted span with doubled-quote escaping, copied verbatim to the text. For a literal the masked view keeps only the two quote characters; otherwise the body is reduced to identifier characters. */
		private void readQuoted(char quote, boolean backslash, boolean literal) {
			cur.append(quote);
			masked.append(quote);
			i++;
			while (i < n) {
				char d = sql.charAt(i);
				cur.append(d);
				i++;
				if (backslash && d == '\\' && i < n) {
					char e = sql.charAt(i);
					cur.append(e);
					// An escaped character in an identifier is masked like the rest of the body. A
					// literal's body adds nothing to the masked view.
					if (!literal) maskIdent(e);
					i++;
					continue;
				}
				if (d == quote) {
					// In 'it''s' the text keeps both quotes. An identifier's mask gets one '_',
					// and a literal's mask stays ''.
					if (i < n && sql.charAt(i) == quote) { // doubled quote -> literal; fold to one mask char
						cur.append(quote);
						if (!literal) masked.append('_');
						i++;
						continue;
					}
					break;
				}
				if (!literal) maskIdent(d);
			}
			// The closing quote is added even when the input ends first, so the masked view is
			// always balanced.
			masked.append(quote);
		}

		// T-SQL delimited identifier [name]; ]] is an escaped ]. Body is masked to identifier chars.
		private void readBracketIdentifier() {
			cur.append('[');
			masked.append('[');
			i++;
			while (i < n) {
				char d = sql.charAt(i);
				cur.append(d);
				i++;
				if (d == ']') {
					if (i < n && sql.charAt(i) == ']') { // escaped ]
						cur.append(']');
						masked.append('_'); // fold ]] to one mask char
						i++;
						continue;
					}
					break;
				}
				maskIdent(d);
			}
			masked.append(']');
		}

		/** Mask a body character to identifier syntax: word chars kept, anything else becomes {@code _}. */
		private void maskIdent(char d) {
			// Example: "my table" masks to "my_table", one word that the policy sees as quoted.
			masked.append(isIdentPart(d) ? d : '_');
		}

		// Oracle q-quotes q'<delim>...<delim>'; the closer for the paired
		// delimiters ( < [ { is their mirror. Body is verbatim.
		private boolean isQQuoteStart() {
			if (i == 0 || i + 1 >= n) return false;
			char q = sql.charAt(i - 1);
			if (q != 'q' && q != 'Q') return false;
			if (i > 1 && isIdentPart(sql.charAt(i - 2))) return false; // q is the end of a longer word
			// Whitespace after q' is not taken as a delimiter, so the quote is read as an ordinary
			// literal.
			return !Character.isWhitespace(sql.charAt(i + 1));
		}

		private void readQQuote() {
			char open = sql.charAt(i + 1);
			char close = switch (open) {
				case '[' -> ']';
				case '(' -> ')';
				case '{' -> '}';
				case '<' -> '>';
				default -> open;
			};
			int end = i + 2;
			while (end + 1 < n && !(sql.charAt(end) == close && sql.charAt(end + 1) == '\'')) end++;
			// An unterminated q-quote runs to the end of the input.
			end = Math.min(end + 2, n); // include the closing <delim>'
			cur.append(sql, i, end);
			masked.append("''"); // the literal is masked as an empty string
			i = end;
		}

		// PostgreSQL dollar-quoted string $$...$$ or $tag$...$tag$: copied verbatim so a ; or --
		// inside is never a statement boundary.
		private boolean readDollarQuoted() {
			// A $ inside a word, as in a$b$, does not open a quote.
			if (i > 0 && isIdentPart(sql.charAt(i - 1))) return false;
			int j = i + 1;
			// A digit after $ marks a positional parameter such as $1, which is left as ordinary
			// text.
			if (j < n && Character.isDigit(sql.charAt(j))) return false; // $1 positional parameter
			while (j < n && isIdentPart(sql.charAt(j))) j++;
			if (j >= n || sql.charAt(j) != '$') return false;
			String tag = sql.substring(i, j + 1);
			int close = sql.indexOf(tag, j + 1);
			// An unterminated dollar quote consumes the rest of the input, so a ; after it never
			// splits.
			int end = (close < 0) ? n : close + tag.length();
			cur.append(sql, i, end);
			masked.append("''"); // the body is masked as an empty string
			i = end;
			return true;
		}
	}
}
