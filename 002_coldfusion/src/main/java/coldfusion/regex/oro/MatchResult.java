package coldfusion.regex.oro;

/**
 * Per-group text and positions of one match, addressed by group index.
 */
public interface MatchResult {
  int length();
  int groups();
  String group(int i);
  int begin(int i);
  int end(int i);
  int beginOffset(int i);
  int endOffset(int i);
  String toString();
}
