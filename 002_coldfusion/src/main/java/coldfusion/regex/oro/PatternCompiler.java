package coldfusion.regex.oro;

public interface PatternCompiler {
  Pattern compile(String s) throws MalformedPatternException;
  /**
   * Every overload throws MalformedPatternException when its input cannot be compiled.
   */
  Pattern compile(String s, int i) throws MalformedPatternException;
  Pattern compile(char[] ac) throws MalformedPatternException;
  Pattern compile(char[] ac, int i) throws MalformedPatternException;
}
