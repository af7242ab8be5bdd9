/*
 * Declares an empty connector type, which the verifier configuration instantiates.
 */
package coldfusion.license.ngl.COP;

public class COPWebAPIConnector {
}
