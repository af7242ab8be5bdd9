/*
 * Tests a Pattern against String, char array or PatternMatcherInput text in three modes: prefix
 * match (from an offset for char arrays), whole-input match, and a search anywhere in the input.
 * getMatch returns a MatchResult describing a match.
 */
package coldfusion.regex.oro;

import org.apache.oro.text.regex.PatternMatcherInput;

public interface PatternMatcher {
  boolean matchesPrefix(char[] input, Pattern pattern, int offset);
  boolean matchesPrefix(String input, Pattern pattern);
  boolean matchesPrefix(char[] input, Pattern pattern);
  boolean matchesPrefix(PatternMatcherInput input, Pattern pattern);

  boolean matches(String input, Pattern pattern);
  boolean matches(char[] input, Pattern pattern);
  boolean matches(PatternMatcherInput input, Pattern pattern);

  boolean contains(String input, Pattern pattern);
  boolean contains(char[] input, Pattern pattern);
  boolean contains(PatternMatcherInput input, Pattern pattern);

  MatchResult getMatch();
}
