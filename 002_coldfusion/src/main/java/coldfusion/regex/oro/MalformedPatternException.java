/*
 * Checked exception, with an optional message, thrown when pattern source cannot be compiled.
 */
package coldfusion.regex.oro;

public class MalformedPatternException extends Exception {
  
  public MalformedPatternException(){}
  public MalformedPatternException(String message){
    super(message);
  }
}
