package kd.bos.dataentity.metadata;

/**
 * Whether loaded entities of a type may be cached.
 */
public enum DataEntityCacheType {
    Cache, NoCache
}
