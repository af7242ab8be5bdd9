package coldfusion.license.ngl.storage;

/**
 * Contract for keeping ASNP JSON under a caller-chosen key. Failure shows up as a false or null
 * return value rather than as an exception in the shown implementation.
 */
public interface StorageManager
{
    /**
     * SaveASNP is functional API to save ASNP in secure storage
     * @param asnpKey Key to securely store ASNP
     * @param asnpJson ASNP to save in secure storage
     * @return returns true if everything succeed
     */
    public boolean saveASNP(String asnpKey, String asnpJson);

    /**
     * getASNP is functional API to return saved ASNP
     * @param asnpKey Key to securely retrieve saved ASNP
     * @return returns ASNP in JSON form
     */
    public String getASNP(String asnpKey);

    /**
     * deleteASNP is functional API to delete saved ASNP
     * @param asnpKey Key to securely delete saved ASNP
     * @return returns true if ASNP was successfully delete, false otherwise
     */
    public boolean deleteASNP(String asnpKey);

}
