/*
 * Enum singleton that hands out one shared storage manager, always the enum-based implementation.
 */
package coldfusion.license.ngl.storage;

import coldfusion.license.ngl.storage.impl.StorageManagerImpl;

public enum StorageManagerFactory
{
    INSTANCE;

    private StorageManager storageManager = StorageManagerImpl.INSTANCE;

    public StorageManager getStorageManager()
    {
        return storageManager;
    }
}
