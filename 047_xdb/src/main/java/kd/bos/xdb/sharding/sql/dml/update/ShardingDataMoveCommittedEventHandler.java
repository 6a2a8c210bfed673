/*
 * Runs on a node that receives a data-move event. It looks up the sharding config of the event's
 * table and, if there is one, hands the moved rows to that table's strategy. Passing true marks
 * the call as coming from a received event, not a local move.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.eventbus.EventHandler;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Passes moved rows reported by another node to the table's strategy.
 */
public class ShardingDataMoveCommittedEventHandler implements EventHandler<ShardingDataMoveCommittedEvent>, XDBLogable {
	@Override
	public void handle(ShardingDataMoveCommittedEvent event) {
		ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(event.getTable());
		// A table with no config on this node is skipped, and nothing is logged.
		if (config != null) {
			config.getShardingStrategy().onShardingDataMoveCommitted(event.getMetas(), true);
			log.info("Sharding data moved on another node: " + event.getTable() + event.getMetas());
		}
	}
}
