/*
 * Lazily makes a single DefaultTableManager per factory and returns it on every call.
 */
package kd.bos.xdb.tablemanager;

/**
 * Makes one DefaultTableManager and keeps giving it.
 */
public class DefaultTableManagerFactory implements TableManagerFactory {
	/**
	 * Volatile so the double-checked locking publishes a fully built manager.
	 */
	private volatile TableManager tm;

	@Override
	public TableManager getTableManager() {
		if (tm == null) {
			synchronized (this) {
				if (tm == null) {
					tm = new DefaultTableManager();
				}
			}
		}
		return tm;
	}
}
