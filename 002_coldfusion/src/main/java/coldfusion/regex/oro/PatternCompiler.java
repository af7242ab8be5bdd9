/*
 * Compiles pattern source, given as a String or char array, into a Pattern, with option flags or
 * without; invalid source raises MalformedPatternException.
 */
package coldfusion.regex.oro;

public interface PatternCompiler {
  Pattern compile(String pattern) throws MalformedPatternException;
  Pattern compile(String pattern, int options) throws MalformedPatternException;
  Pattern compile(char[] pattern) throws MalformedPatternException;
  Pattern compile(char[] pattern, int options) throws MalformedPatternException;
}
