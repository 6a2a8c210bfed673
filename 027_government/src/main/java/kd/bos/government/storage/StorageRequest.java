package kd.bos.government.storage;

/**
 * A write queued for a storage (for Elasticsearch an IndexRequest).
 */
public interface StorageRequest {
}
