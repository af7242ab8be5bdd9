/*
 * Static lookup of a COP string by device ID, returning null for any input.
 */
package coldfusion.license.ngl.COP;

public class FRLCopRetriever {

    public static String getCOP(String deviceID) {
        return null;
    }
}
