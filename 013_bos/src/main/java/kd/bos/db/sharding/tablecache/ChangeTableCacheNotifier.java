package kd.bos.db.sharding.tablecache;

/**
 * XDB's notice to the other nodes that a sharding table was created (over XDB's event bus), as the
 * DB engine registers for it.
 */
public class ChangeTableCacheNotifier extends kd.bos.xdb.tablemanager.ChangeTableCacheNotifier {
}
