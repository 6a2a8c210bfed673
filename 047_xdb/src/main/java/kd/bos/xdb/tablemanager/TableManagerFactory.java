package kd.bos.xdb.tablemanager;

/**
 * Gives the table manager in force (e.g. one per tenant and account).
 */
public interface TableManagerFactory {
	TableManager getTableManager();
}
