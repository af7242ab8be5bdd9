package coldfusion.runtime;

/** An expression or a tag's settings cannot be evaluated as given. */
public class ExpressionException extends ApplicationException {
}
