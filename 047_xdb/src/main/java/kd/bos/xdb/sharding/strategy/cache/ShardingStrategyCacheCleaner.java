package kd.bos.xdb.sharding.strategy.cache;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.eventbus.Event;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.eventbus.EventHandler;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Tells every node to drop the cached routing of a table (e.g. after its value map grew).
 */
public final class ShardingStrategyCacheCleaner implements XDBLogable {
	static final String channel = "sharding-strategy-cache";

	private ShardingStrategyCacheCleaner() {
	}

	public static void initEventBus() {
		EventBus.subscribe(channel, CleanEvent.class, new CleanEventHandler());
		EventBus.startService(channel);
	}

	/**
	 * Publishes the clean of the table's strategy cache to the other nodes.
	 */
	public static void clean(String table) {
		if (Boolean.getBoolean("xdb.env.unittest")) {
			return;
		}
		CleanEvent e = new CleanEvent(table);
		e.setIgnoreConsumeByMySelf(true);
		EventBus.publish(channel, e);
	}

	/**
	 * The table whose strategy cache is stale.
	 */
	public static class CleanEvent extends Event {
		private static final long serialVersionUID = 3089472118845539301L;
		private final String table;

		public CleanEvent(String table) {
			this.table = table;
		}

		public String getTable() {
			return table;
		}
	}

	static class CleanEventHandler implements EventHandler<CleanEvent> {
		@Override
		public void handle(CleanEvent event) {
			ShardingConfig sc = XDBConfig.getShardingConfigProvider().getConfig(event.getTable());
			if (sc != null) {
				sc.getShardingStrategy().clearCache();
				log.info("Sharding strategy cache cleaned: " + event.getTable());
			}
		}
	}
}
