/*
 * Hands out one shared Storage per StorageType, created on first request: DB and ELASTICSEARCH get
 * their own implementations and any other type gets a NoOutStorage.
 */
package kd.bos.government.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.government.StorageType;
import kd.bos.government.storage.impl.NoOutStorage;
import kd.bos.government.storage.impl.db.DBStorage;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchStorage;

public class StorageFactory {
    private static final Map<StorageType, Storage> storagePool = new ConcurrentHashMap<>(8);

    public static Storage getStorage(StorageType storageType) {
        // computeIfAbsent on a ConcurrentHashMap creates at most one instance per key even under
        // concurrent calls; a null type throws NullPointerException.
        return storagePool.computeIfAbsent(storageType, k -> {
            if (storageType == StorageType.DB) {
                return new DBStorage();
            } else if (storageType == StorageType.ELASTICSEARCH) {
                return new ElasticsearchStorage();
            }
            return new NoOutStorage();
        });
    }
}
