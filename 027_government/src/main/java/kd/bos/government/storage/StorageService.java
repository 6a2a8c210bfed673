package kd.bos.government.storage;

import java.util.List;

import kd.bos.government.StorageType;

/**
 * Hands reported writes to the storage of their type.
 */
public class StorageService {

    private StorageService() {
    }

    public static void addRequest(StorageType storageType, List<StorageRequest> storageRequests) {
        if (!storageRequests.isEmpty()) {
            StorageFactory.getStorage(storageType).execute(storageRequests);
        }
    }
}
