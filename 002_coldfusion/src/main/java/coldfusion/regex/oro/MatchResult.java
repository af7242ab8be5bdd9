/*
 * Read-only view of one match: its length, each capture group's text, and each group's positions.
 */
package coldfusion.regex.oro;

public interface MatchResult {
  int length();
  int groups();
  String group(int group);
  int begin(int group);
  int end(int group);
  int beginOffset(int group);
  int endOffset(int group);
  String toString();
}
