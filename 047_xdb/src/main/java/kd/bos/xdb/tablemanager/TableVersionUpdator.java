package kd.bos.xdb.tablemanager;

/**
 * A version per table, raised whenever its sharding tables change, so caches can tell they are old.
 */
public interface TableVersionUpdator {
	long getLastVersion(String tableName);

	long incVersion(String tableName);

	void maskIncVersion(String tableName);

	void unmaskIncVersion(String tableName);

	boolean isMaskIncVersion(String tableName);
}
