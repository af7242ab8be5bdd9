/*
 * Compiled pattern exposing its source text and its compile option flags.
 */
package coldfusion.regex.oro;

public interface Pattern {
  String getPattern();
  int getOptions();
}
