package kd.bos.xdb.tablemanager;

import kd.bos.xdb.eventbus.Event;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.eventbus.RequestContextInfo;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * Tells the other nodes that a sharding table was created, so they add it to their table cache.
 */
public class ChangeTableCacheNotifier {
	static final String channel = "change-table-cache";

	public static void registChangeTableCacheListener(ChangeTableCacheListener listener) {
		EventBus.subscribe(channel, ChangeTableCacheInfo.class, ci -> {
			try {
				listener.onReceive(ci);
			} catch (Exception e) {
				throw ExceptionUtil.wrap(e);
			}
		});
		EventBus.startService(channel);
	}

	public void notifyCreated(String tableName, long currentVersion) {
		if (Boolean.getBoolean("xdb.env.unittest")) {
			return;
		}
		EventBus.publish(channel, new ChangeTableCacheInfo(tableName, currentVersion));
	}

	/**
	 * Receives the tables created on other nodes.
	 */
	@FunctionalInterface
	public interface ChangeTableCacheListener {
		void onReceive(ChangeTableCacheInfo ci) throws Exception;
	}

	/**
	 * A created table, with the tenant and account it belongs to.
	 */
	public static class ChangeTableCacheInfo extends Event {
		private static final long serialVersionUID = -7186396458254371436L;
		private final String tableName;
		private final long version;
		private final String accountId = RequestContextInfo.get().getAccountId();

		public ChangeTableCacheInfo(String tableName, long version) {
			this.tableName = tableName;
			this.version = version;
		}

		public String getTableName() {
			return tableName;
		}

		public long getVersion() {
			return version;
		}

		public String getTenantId() {
			return System.getProperty("tenantId");
		}

		public String getAccountId() {
			return accountId;
		}

		@Override
		public String toString() {
			return tableName + '#' + version + '@' + getInstanceId();
		}
	}
}
