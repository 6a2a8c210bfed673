package kd.bos.dataentity.metadata;

/**
 * The kind of an entity type; every type here is a plain class one.
 */
public enum DataEntityTypeFlag {
    Class
}
