/*
 * Callback that appends the replacement text for one match to a StringBuffer, given the match, a
 * running count, the input, the matcher and the pattern.
 */
package coldfusion.regex.oro;

import org.apache.oro.text.regex.PatternMatcherInput;

public interface Substitution {
  void appendSubstitution(StringBuffer sb, MatchResult match, int substituitionCount,
                          PatternMatcherInput originalInput, PatternMatcher matcher, Pattern pattern);
}
