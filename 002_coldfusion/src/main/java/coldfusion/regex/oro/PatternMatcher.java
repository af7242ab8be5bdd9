package coldfusion.regex.oro;

import org.apache.oro.text.regex.PatternMatcherInput;

/**
 * Prefix, whole-input and contains checks, each taking a String, a char array or a
 * PatternMatcherInput.
 */
public interface PatternMatcher {
  boolean matchesPrefix(char[] ac, Pattern pattern, int i);
  boolean matchesPrefix(String s, Pattern pattern);
  boolean matchesPrefix(char[] ac, Pattern pattern);
  boolean matchesPrefix(PatternMatcherInput patternmatcherinput, Pattern pattern);

  boolean matches(String s, Pattern pattern);
  boolean matches(char[] ac, Pattern pattern);
  boolean matches(PatternMatcherInput patternmatcherinput, Pattern pattern);

  boolean contains(String s, Pattern pattern);
  boolean contains(char[] ac, Pattern pattern);
  boolean contains(PatternMatcherInput patternmatcherinput, Pattern pattern);

  /**
   * Match details are read here after one of the boolean calls.
   */
  MatchResult getMatch();
}
