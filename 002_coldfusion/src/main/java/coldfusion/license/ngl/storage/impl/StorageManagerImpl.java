/*
 * Storage manager singleton that forwards saving, reading and deleting ASNP JSON strings to the
 * secure storage service under the caller's key. Each call logs a debug message first, then
 * returns false or null when no service instance is available rather than throwing.
 */
package coldfusion.license.ngl.storage.impl;

import coldfusion.license.ngl.security.SecureStorageService;
import coldfusion.license.ngl.storage.StorageManager;
import coldfusion.license.ngl.util.NGLLogUtil;

public enum StorageManagerImpl implements StorageManager
{
    INSTANCE;

    @Override
    public boolean saveASNP(String asnpKey, String asnpJson)
    {
        NGLLogUtil.logDebug("NGL.saveasnp.called");
        // The service instance is fetched again for the real call, so this check only guards
        // against it being absent; a missing service means save and delete report false and get
        // reports null.
        if (null == SecureStorageService.getInstance())
        {
            return false;
        }
        return SecureStorageService.getInstance().put(asnpKey, asnpJson);
    }

    @Override
    public String getASNP(String asnpKey)
    {
        NGLLogUtil.logDebug("NGL.getasnp.called");
        if (null == SecureStorageService.getInstance())
        {
            return null;
        }
        return SecureStorageService.getInstance().get(asnpKey);
    }

    @Override
    public boolean deleteASNP(String asnpKey)
    {
        NGLLogUtil.logDebug("NGL.deleteasnp.called");
        if (null == SecureStorageService.getInstance())
        {
            return false;
        }
        return SecureStorageService.getInstance().delete(asnpKey);
    }
}
